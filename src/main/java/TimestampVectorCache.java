/*
 * Keeps named lists of (timestamp, key) entries ordered by timestamp, then key. Static counters
 * charge each entry its key length plus ENTRY_OVERHEAD against one capacity shared by all lists.
 * addEntry finds or creates the named list and inserts the entry. If the shared total then exceeds
 * capacity, it drops entries from the end of that list and sets breached. pop takes the smallest
 * entry of a list. While breached is set, setCapacity throws and entries with timestamp -1 are
 * refused; clearAll resets this.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class TimestampVectorCache {
   public static int LINEAR_SEARCH_LIMIT;
   public static long capacity;
   public static long totalSize;
   public static boolean breached;
   public static long ENTRY_OVERHEAD;
   public static Hashtable caches;
   public long size;
   public Vector entries;

   static {
      LINEAR_SEARCH_LIMIT = 10;
      capacity = -1L;
      totalSize = 0L;
      breached = false;
      ENTRY_OVERHEAD = 16L;
      caches = new Hashtable();
      // Runs after the defaults above are set; because setCapacity reads BupMIDlet.properties,
      // that must be ready before this class is first used.
      setCapacity(0L);
   }

   private TimestampVectorCache(String name) {
      this.size = 0L;
      this.entries = new Vector();
   }

   private Entry removeFirst() {
      if(this.entries.isEmpty()) {
         return null;
      } else {
         Entry entry = (Entry)this.entries.firstElement();
         this.entries.removeElementAt(0);
         this.size -= entry.key.length() + ENTRY_OVERHEAD;
         return entry;
      }
   }

   private Entry removeLast() {
      if(this.entries.isEmpty()) {
         return null;
      } else {
         Entry entry = (Entry)this.entries.lastElement();
         this.entries.removeElementAt(this.count() - 1);
         this.size -= entry.key.length() + ENTRY_OVERHEAD;
         return entry;
      }
   }

   /**
    * Inserts the entry keeping the vector sorted by timestamp and key: binary search
    * narrows the range, then a linear scan finds the position.
    */
   private void insertSorted(Entry entry) {
      long timestamp = entry.timestamp;
      this.size += entry.key.length() + ENTRY_OVERHEAD;
      // Entries with timestamp -1, and the first entry of an empty list, are appended at the end
      // without any comparison.
      if(timestamp != -1L && !this.entries.isEmpty()) {
         // The two ends are checked first: an entry no greater than the first goes to index 0, and
         // one no less than the last is appended, so the search below handles only interior
         // positions.
         if(entry.compareTo((Entry)this.entries.firstElement()) <= 0) {
            this.entries.insertElementAt(entry, 0);
         } else if(entry.compareTo((Entry)this.entries.lastElement()) >= 0) {
            this.entries.addElement(entry);
         } else {
            int start = 0;
            int end = this.count() - 1;
            int middle = (end - start) / 2 + start;
            Entry probe = null;

            int comparison;
            // Binary search halves [start, end] while it spans more than LINEAR_SEARCH_LIMIT. With
            // 30 entries it starts at start 0, end 29, middle 14. A greater entry gives start 15
            // and middle 22, and the scan below takes over once end - start is 10 or less. An
            // equal match inserts right after it.
            while(end - start > LINEAR_SEARCH_LIMIT) {
               comparison = entry.compareTo(this.entryAt(middle));
               if(comparison == 0) {
                  this.entries.insertElementAt(entry, middle + 1);
                  return;
               }

               if(comparison > 0) {
                  start = middle + 1;
                  if(start >= end) {
                     this.entries.insertElementAt(entry, middle + 1);
                     return;
                  }

                  middle = (end - start) / 2 + start;
               } else {
                  end = middle - 1;
                  if(start >= end) {
                     this.entries.insertElementAt(entry, middle);
                     return;
                  }

                  middle = (end - start) / 2 + start;
               }
            }

            if(start > end) {
               throw new RuntimeException("TimestampVector:addElement: error keeping elements sorted. start of " + start + " is greater than end " + end);
            }

            // Inserts after an equal entry or before the first larger one; if every entry in the
            // range is smaller, the entry goes just after end.
            for(int index = start; index <= end; ++index) {
               int result = entry.compareTo(this.entryAt(index));
               if(result == 0) {
                  this.entries.insertElementAt(entry, index + 1);
                  return;
               }

               if(result < 0) {
                  this.entries.insertElementAt(entry, index);
                  return;
               }
            }

            this.entries.insertElementAt(entry, end + 1);
         }
      } else {
         this.entries.addElement(entry);
      }
   }

   private Entry entryAt(int index) {
      return (Entry)this.entries.elementAt(index);
   }

   private int count() {
      return this.entries.size();
   }

   /**
    * Sets the total capacity: the given value if positive, else the TimestampVectorCapacity
    * property if positive, else two thirds of free memory; never less than 4096.
    */
   public static void setCapacity(long requested) {
      // Once any list has been trimmed, the capacity stays fixed until clearAll resets breached.
      if(breached) {
         throw new RuntimeException("TimestampVector.setCapacity: cannot set capacity to " + requested + " (from current capacity of " + capacity + ") because breached is true");
      } else {
         System.gc();
         long newCapacity;
         if(Runtime.getRuntime().freeMemory() <= 0L) {
            newCapacity = 65536L;
         } else {
            newCapacity = Runtime.getRuntime().freeMemory() * 2L / 3L;
         }

         // Precedence rises from free memory to the TimestampVectorCapacity property to the
         // argument, each used only if positive, and the 4096 floor applies last; 3000000 free
         // bytes with no overrides give 2000000.
         long configured = BupMIDlet.properties.getLong("TimestampVectorCapacity", 0L);
         if(configured > 0L) {
            newCapacity = configured;
         }

         if(requested > 0L) {
            newCapacity = requested;
         }

         if(newCapacity < 4096L) {
            newCapacity = 4096L;
         }

         capacity = newCapacity;
      }
   }

   public static long getCapacity() {
      return capacity;
   }

   public static boolean isBreached() {
      return breached;
   }

   private static void trimToCapacity(TimestampVectorCache cache) {
      // Trims only the list just added to, from its end, and always keeps at least one entry, so
      // totalSize can stay above capacity when other lists hold most entries.
      while(cache.count() > 1 && totalSize > capacity) {
         breached = true;
         Entry entry = cache.removeLast();
         if(entry != null) {
            totalSize -= entry.key.length() + ENTRY_OVERHEAD;
         }
      }

   }

   private static TimestampVectorCache getOrCreate(String name) {
      TimestampVectorCache cache = (TimestampVectorCache)caches.get(name);
      if(cache == null) {
         cache = new TimestampVectorCache(name);
         caches.put(name, cache);
      }

      return cache;
   }

   private static TimestampVectorCache find(String name) {
      return (TimestampVectorCache)caches.get(name);
   }

   public static TimestampVectorCache addEntry(String name, long timestamp, String key) {
      // Entries with timestamp -1 are refused while breached is set, and null is returned instead
      // of the list.
      if(timestamp == -1L && isBreached()) {
         return null;
      } else {
         TimestampVectorCache cache = getOrCreate(name);
         cache.insertSorted(new Entry(timestamp, key));
         totalSize += key.length() + ENTRY_OVERHEAD;
         trimToCapacity(cache);
         return cache;
      }
   }

   public static Entry pop(String name) {
      TimestampVectorCache cache = find(name);
      if(cache == null) {
         return null;
      } else {
         // Takes the first, lowest-ordered entry and removes its charge from the shared total; an
         // unknown name or an empty list yields null.
         Entry entry = cache.removeFirst();
         if(entry != null) {
            totalSize -= entry.key.length() + ENTRY_OVERHEAD;
         }

         return entry;
      }
   }

   public static void clearAll() {
      caches.clear();
      totalSize = 0L;
      breached = false;
   }

   /** Cache entry ordered by timestamp, then by key. */
   static final class Entry {
      public long timestamp;
      public String key;

      Entry(long timestamp, String key) {
         this.timestamp = timestamp;
         this.key = key;
      }

      public final String toString() {
         return "" + this.timestamp + ":" + this.key;
      }

      /**
       * Orders by timestamp, then by String.compareTo on the key, so (5, "a") comes before (5,
       * "b") and both come after (4, "z").
       */
      public final int compareTo(Entry other) {
         if(this.timestamp < other.timestamp) {
            return -1;
         } else if(this.timestamp > other.timestamp) {
            return 1;
         } else {
            return this.key.compareTo(other.key);
         }
      }
   }
}
