package ralvaria;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The record-store cache of map tiles and vector tiles. Each cached tile is one record of
 * "TMJMapCache"; the index (key, record id and byte size of every entry, oldest first) is kept
 * in memory as IdSequence entries (name = key, id = record id, byteSize = byte size) and saved to
 * "TMJMapCacheIndex". When the cache grows past the size the settings allow, the oldest entries
 * are removed first. When the settings name a cache folder (Settings.tileCacheFolder), tiles are kept
 * there as files instead, one per key, with no size limit (id -1 marks such an entry).
 */
public final class FileStore {

	private static final String DATA_STORE = "TMJMapCache", INDEX_STORE = "TMJMapCacheIndex";

	/**
	 * Entries, least recently used first.
	 */
	private static Vector entries = new Vector(50, 50);
	private static RecordStore store = null;

	protected static int entryCount = 0;
	protected static long usedSize = 0;
	protected static long sizeLimit = 0;

	/**
	 * Opens the cache and loads its index at start-up.
	 */
	protected static synchronized void open(SplashCanvas splash) {
		if (splash != null) {
			splash.setStatus("Loading Map Cache");
		}
		entries.removeAllElements();
		usedSize = 0;
		try {
			store = RecordStore.openRecordStore(DATA_STORE, true);
			byte[] index = Settings.readRecordStore(INDEX_STORE);
			if (index != null) {
				StreamBuffer data = new StreamBuffer(index);
				int n = data.readInt();
				for (int i = 0; i < n; i++) {
					IdSequence entry = new IdSequence(data.readString(), data.readInt());
					entry.byteSize = data.readInt();
					entries.addElement(entry);
					usedSize += entry.byteSize;
				}
			}
			if (entries.size() == 0 && store.getNumRecords() > 0) {
				// Records without an index cannot be found again.
				clearStore();
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "FSO");
		}
		entryCount = entries.size();
		sizeLimit = Settings.logBufferSize * 1024L;
	}

	/**
	 * Saves the index, at exit.
	 */
	protected static synchronized void saveMapCache() {
		StreamBuffer data = new StreamBuffer(32 * entries.size() + 16);
		data.writeInt(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			IdSequence entry = (IdSequence) entries.elementAt(i);
			data.writeString(entry.name);
			data.writeInt(entry.id);
			data.writeInt(entry.byteSize);
		}
		Settings.writeRecordStore(INDEX_STORE, data.toByteArray());
	}

	/**
	 * Empties the cache.
	 */
	protected static synchronized void clearCache(SplashCanvas splash) {
		if (splash != null) {
			splash.setStatus("Clearing Map Cache");
		}
		try {
			clearStore();
			saveMapCache();
		} catch (Exception e) {
			Settings.logError(e.toString(), "FSA");
		}
	}

	private static void clearStore() throws Exception {
		if (store != null) {
			store.closeRecordStore();
		}
		store = null;
		try {
			RecordStore.deleteRecordStore(DATA_STORE);
		} catch (Exception e) {
		}
		store = RecordStore.openRecordStore(DATA_STORE, true);
		entries.removeAllElements();
		entryCount = 0;
		usedSize = 0;
	}

	/**
	 * The file of a key in the cache folder.
	 */
	private static String fileOf(String key) {
		StringBuffer name = new StringBuffer(Settings.tileCacheFolder);
		if (!Settings.tileCacheFolder.endsWith("/")) {
			name.append('/');
		}
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			name.append((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' ? c : '_');
		}
		return name.toString();
	}

	/**
	 * The entry cached under a key, or null.
	 */
	protected static synchronized IdSequence load(String key) {
		if (Settings.tileCacheFolder != null) {
			FileConnection file = null;
			try {
				file = (FileConnection) Connector.open(fileOf(key), Connector.READ);
				if (file.exists()) {
					IdSequence entry = new IdSequence(key, -1);
					entry.byteSize = (int) file.fileSize();
					return entry;
				}
			} catch (Exception e) {
			} finally {
				close(file);
			}
			return null;
		}
		for (int i = entries.size() - 1; i >= 0; i--) {
			IdSequence entry = (IdSequence) entries.elementAt(i);
			if (entry.name.equals(key)) {
				// Now the most recently used.
				entries.removeElementAt(i);
				entries.addElement(entry);
				return entry;
			}
		}
		return null;
	}

	/**
	 * Reads into data until it is full or the stream ends, as one read may return fewer bytes;
	 * returns the number of bytes read.
	 */
	protected static int readFully(InputStream in, byte[] data) throws IOException {
		int read = 0, n = 0;
		while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
			read += n;
		}
		return read;
	}

	/**
	 * The bytes of a cached entry, or null if they cannot be read.
	 */
	protected static synchronized byte[] contentOf(IdSequence entry) {
		FileConnection file = null;
		try {
			if (entry.id < 0) {
				file = (FileConnection) Connector.open(fileOf(entry.name), Connector.READ);
				byte[] data = new byte[(int) file.fileSize()];
				InputStream in = file.openInputStream();
				readFully(in, data);
				in.close();
				return data;
			}
			return store.getRecord(entry.id);
		} catch (Exception e) {
			Settings.logError(e.toString(), "FSR");
			return null;
		} finally {
			close(file);
		}
	}

	private static void close(FileConnection file) {
		try {
			if (file != null) {
				file.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The image of a cached entry, or null.
	 */
	protected static Image loadImage(IdSequence entry) {
		byte[] data = contentOf(entry);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	/**
	 * Caches the first length bytes of data under a key, replacing an entry already there, and
	 * removes the oldest entries while the cache is over its size limit.
	 */
	protected static synchronized void store(String key, byte[] data, int length) {
		if (Settings.tileCacheFolder != null) {
			FileConnection file = null;
			try {
				file = (FileConnection) Connector.open(fileOf(key), Connector.READ_WRITE);
				if (file.exists()) {
					file.truncate(0);
				} else {
					file.create();
				}
				OutputStream out = file.openOutputStream();
				try {
					out.write(data, 0, length);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				Settings.logError(e.toString(), "FSF");
			} finally {
				close(file);
			}
			return;
		}
		if (store == null) {
			return;
		}
		sizeLimit = Settings.logBufferSize * 1024L;
		try {
			IdSequence entry = load(key);
			if (entry != null) {
				store.setRecord(entry.id, data, 0, length);
				usedSize -= entry.byteSize;
			} else {
				entry = new IdSequence(key, store.addRecord(data, 0, length));
				entries.addElement(entry);
			}
			entry.byteSize = length;
			usedSize += length;
			while (usedSize > sizeLimit && entries.size() > 1) {
				IdSequence oldest = (IdSequence) entries.elementAt(0);
				entries.removeElementAt(0);
				usedSize -= oldest.byteSize;
				store.deleteRecord(oldest.id);
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "FSW");
		}
		entryCount = entries.size();
	}

	/**
	 * Moves a cached entry in the order of removal: a negative change makes it the next one
	 * removed (its tile has left the screen), a positive one the last.
	 */
	protected static synchronized void updateRecord(String key, int change) {
		IdSequence entry = load(key);
		if (entry != null && entry.id >= 0 && change < 0) {
			entries.removeElement(entry);
			entries.insertElementAt(entry, 0);
		}
	}

	/**
	 * The cached entry for a record of an offline map file, or null.
	 */
	protected static IdSequence findCached(String path, int record) {
		return load(path + "#" + record);
	}

	/**
	 * Makes the image of a record read from an offline map file, and caches its bytes when the
	 * settings ask for recent tiles to be cached.
	 */
	protected static Image decodeTile(String path, int record, byte[] data) {
		Image image = Image.createImage(data, 0, data.length);
		if (Settings.cacheRecentTiles) {
			store(path + "#" + record, data, data.length);
		}
		return image;
	}
}
