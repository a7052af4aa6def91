/*
 * Base class for positioned game entities. Its drawing, event and lifecycle hooks do nothing by
 * default, and init and update report success until a subclass overrides them.
 */
import java.awt.Rectangle;

class GameObject {
   protected double posX;
   protected double posY;
   protected short index;
   protected TriggerManager body;

   public void draw() {
   }

   public GameObject() {
   }

   public boolean isInside(Rectangle rectangle) {
      return rectangle.inside((int)this.posX, (int)this.posY);
   }

   public boolean init() {
      return true;
   }

   public boolean update() {
      return true;
   }

   public void onEvent(int event) {
   }

   public void onDestroy() {
   }

   /**
    * Runs the onDestroy hook when the object is finalized.
    */
   protected void finalize() throws Throwable {
      super.finalize();
      this.onDestroy();
   }
}
