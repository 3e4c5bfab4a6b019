/*
 * Checks the tile cache kept in record stores: tiles go in with store and come back through load
 * and contentOf, while eviction and clearing are checked through entryCount and usedSize. Each
 * test starts and ends with an emptied cache, and the two settings changed here are put back
 * afterwards.
 */
package ralvaria;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The record-store tile cache, over the running app's record stores, emptied around each test. */
public class FileStoreTest {

  private String folder;
  private int size;

  @Before
  public void emptyCache() throws Exception {
    Emulator.canvas();
    folder = Settings.tileCacheFolder;
    size = Settings.logBufferSize;
    // A null folder keeps the cache in record stores, and the full-cache test expects a
    // logBufferSize of 1 to leave room for one 600-byte tile but not two.
    Settings.tileCacheFolder = null;
    Settings.logBufferSize = 1;
    FileStore.clearCache(null);
  }

  @After
  public void putBack() {
    FileStore.clearCache(null);
    Settings.tileCacheFolder = folder;
    Settings.logBufferSize = size;
  }

  /**
   * Bytes run seed, seed+1, and so on, wrapping as bytes, so a tile can be rebuilt from its length
   * and seed to compare contents.
   */
  private static byte[] tile(int length, int seed) {
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
      data[i] = (byte) (seed + i);
    }
    return data;
  }

  @Test
  public void cachedTileReadsBackAfterARestart() {
    byte[] data = tile(300, 7);
    FileStore.store("tmjv:t3z12r1362c2046.tmj", data, data.length);
    // Saving the index and then opening again stands in for a restart, so the load below must come
    // from what was saved.
    FileStore.saveMapCache();
    FileStore.open(null);
    IdSequence entry = FileStore.load("tmjv:t3z12r1362c2046.tmj");
    assertEquals(300, entry.byteSize);
    assertArrayEquals(data, FileStore.contentOf(entry));
    assertNull(FileStore.load("tmjv:t3z12r1362c2047.tmj"));
  }

  @Test
  public void oldestTilesLeaveWhenTheCacheIsFull() {
    FileStore.store("a", tile(600, 1), 600);
    FileStore.store("b", tile(600, 2), 600);
    assertNull(FileStore.load("a"));
    assertArrayEquals(tile(600, 2), FileStore.contentOf(FileStore.load("b")));
    assertEquals(1, FileStore.entryCount);
    assertEquals(600, FileStore.usedSize);
  }

  @Test
  public void clearingEmptiesTheCache() {
    FileStore.store("a", tile(100, 1), 100);
    FileStore.clearCache(null);
    assertNull(FileStore.load("a"));
    assertEquals(0, FileStore.entryCount);
  }
}
