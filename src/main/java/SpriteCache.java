/*
 * Loads sprite banks relative to the engine's code base and caches them by lower-cased name, so
 * each name is fetched once and repeat calls return the cached bank. A failed load is printed,
 * leaves no cache entry and returns null, so a later call retries.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

class SpriteCache {
   private Hashtable cache;
   GameEngine engine;
   boolean verbose;
   // Set while a level is being built.
   static boolean busy;

   SpriteCache(GameEngine engine) {
      this.cache = new Hashtable();
      this.verbose = false;
      this.engine = engine;
   }

   public SpriteBank loadSprite(String name) {
      name = name.toLowerCase();
      Object entry = this.cache.get(name);

      // an Integer marks a sprite that another thread is still loading
      for(; entry instanceof Integer; entry = this.cache.get(name)) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      SpriteBank sprite = (SpriteBank)entry;
      if (sprite == null) {
         boolean loaded = false;
         // Placeholder set before loading so concurrent callers wait instead of loading the same
         // name.
         this.cache.put(name, new Integer(-1));

         try {
            URL url = new URL(this.engine.getCodeBase(), name);

            try {
               sprite = new SpriteBank(url);
               if (this.verbose) {
                  System.out.println(new StringBuffer("Loading sprite ").append(url).append(" into Graphics Repository").toString());
               }

               this.cache.put(name, sprite);
               loaded = true;
            } catch (IOException e) {
               System.out.println(e);
            }
         } catch (MalformedURLException e) {
            System.out.println(e);
         }

         if (!loaded) {
            this.cache.remove(name);
            sprite = null;
         }
      }

      return sprite;
   }
}
