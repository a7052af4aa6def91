package ui.graphics;

/**
 * Thrown by the graphics routines when an operation cannot be performed,
 * e.g. on an invalid size or clip rectangle.
 */
public class RenderException extends RuntimeException 
{
   /**
    * Create an RenderException with no detail message.
    */
   public RenderException() {}

   /**
    * Create an RenderException with a specified detail message.      
    */
   public RenderException(String message)
   	{
   	// A RuntimeException, so callers need not catch it even where a throws clause lists it.
   	super(message); 
   	}

}
