/*
 * Graphics backend that AutoUpdate binds itself to, queries and disposes.
 */
package js.applet;

public interface AutoUpdateGraphics 
{

void 	setAutoUpdateGraphics(AutoUpdate au);
void	dispose();

int 	getNumberOfBuffers();
}
