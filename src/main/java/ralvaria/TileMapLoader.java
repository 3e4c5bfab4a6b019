package ralvaria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
* Loader for Large Mobile Map Files
*/
public final class TileMapLoader {

  private String path = "";
  private FileConnection fc = null;

  private InputStream inputStream;
  private int recordCount = 0;
  private int recordStart = 0;  // The start byte of the record data
  private int numBytesRead = 0;

  private int recordOffsets[];  // The start offset of the record (contiguous)
  private int recordLengths[];  // The length of the record (contiguous)

  private int groupCount;
  private boolean effectiveLoading = false;  // true while a map is being (re)opened

  /**
   * Refused while an earlier open is still between close2 and its end and Geofence reports busy.
   * Otherwise returns true once the index is in place, and false when the map file does not exist
   * or its header cannot be read.
   */
  protected final boolean open(String searchPath, SplashCanvas splash, boolean forceReload) {

    if (effectiveLoading && Geofence.isBusy()) {
      return false;
    }

    if (!(searchPath.toLowerCase().startsWith("file:///"))) searchPath = "file:///" + searchPath;

    if (path.equals(searchPath) && !forceReload && !effectiveLoading) return true;  // Already open

    path = searchPath;

    // In case we are in the middle of something
    close2();

    String header = null;
    boolean readFromCache = false;

    if (Settings.cacheRecentTiles) {
      // Try to load from cached header string
      if (Settings.cachedMapUrl.equals(path)) {
        RecordStore r = null;
        RecordEnumeration re = null;
        try {
          r = RecordStore.openRecordStore("TMJMapCacheHeader", false);
          re = r.enumerateRecords(null, null, false);
          if (re.hasNextElement()) {
            // The cached header was stored without its carriage return, so recordStart is its
            // length plus one. For example, a 120 byte header puts the record data at byte 121.
            byte[] bytes = re.nextRecord();
          
            header = new String(bytes);

            readFromCache = true;

            // This is the size of the header
            recordStart = bytes.length + 1;
          }
        } catch (RecordStoreNotFoundException exa) {
          readFromCache = false;
        } catch (Exception exd) {
          readFromCache = false;
        } finally {
          if (re != null) re.destroy();
          Settings.closeRecordStore(r);
        }
      }
    }
    

    // If we could not load from cache, then read the file
    if (header == null) {

      // Try to read directly from map file
      try {
        if (inputStream != null) inputStream.close();
        if (fc != null) fc.close();
      
        fc = (FileConnection) Connector.open(path, Connector.READ);
        if (!fc.exists()) {
          Settings.logMessage("Map file not found!");
          fc.close();
          fc = null;
          return false;
        }

        inputStream = ((InputConnection) fc).openInputStream();

        if (splash != null) splash.setStatus("Loading Map Index");

        int numBytes = 0;
        int tempChar = (int) ('`');
        boolean stopnow = false;
        int count = 0;
        StringBuffer sb = new StringBuffer(2000);
        byte[] b = new byte[512];

        numBytesRead = 0;
        recordStart = 0;

        // Read the header line up to the carriage return
        do {
          // The header is read in 512 byte chunks up to the first carriage return (13).
          // recordStart counts the header bytes plus that carriage return.
          numBytes = inputStream.read(b);
          if (numBytes > 0) {
            numBytesRead += numBytes;
            for (int i = 0; i < numBytes && !stopnow; i++) {
              tempChar = b[i];
              if (tempChar == 13) stopnow = true;
              else sb.append((char) tempChar);

              recordStart++;
            }
          }

          // Refreshes the splash every tenth chunk, which is every 5120 bytes.
          if (++count % 10 == 0 && splash != null) {
            splash.setProgress(-1.0);
          }

        } while (numBytes > 0 && !stopnow);

        header = sb.toString();

        // Bytes past the carriage return in the last chunk were already consumed, so numBytesRead
        // becomes the stream's position within the record data. For example, with recordStart 701
        // and two 512 byte reads, numBytesRead is 1024 - 701 = 323.
        numBytesRead -= recordStart;

      } catch (Exception exb) {
        Settings.logError(exb.toString(), "MMOF");
        return false;
      }
    }

    if (header != null) parseIndex(splash, new DelimitedReader(header));

    // The cache is rewritten only when the header came from the file.
    if (Settings.cacheRecentTiles && !readFromCache) {

      // Do cache
      RecordStore r = null;
      // The store is deleted first so it holds a single record, because the cache read takes only
      // the first record.
      try {
        // Delete first
        RecordStore.deleteRecordStore("TMJMapCacheHeader");
      } catch (RecordStoreNotFoundException exa) {
      } catch (Exception exd) {}
 
      try {
        // Add the new cache
        if (header != null) {
          r = RecordStore.openRecordStore("TMJMapCacheHeader", true);

          // Add header to cache
          byte[] b = header.getBytes();
          // cachedMapUrl is updated only after the record was added, so a failed write leaves the
          // old URL in place.
          r.addRecord(b, 0, b.length);

          // Update the cachedMapUrl record
          Settings.cachedMapUrl = path;
        }
      } catch (RecordStoreNotFoundException exa) {
      } catch (Exception exd) {
      } finally {
        Settings.closeRecordStore(r);
      }

    }

    // Tile reads are allowed again from here.
    effectiveLoading = false;
    return true;
  }

  /**
   * Sets effectiveLoading, which makes getTileType and getTileImage refuse until open finishes.
   * Each close is tried separately, so a failure in one still closes the other. Both are nulled so
   * getTileImage reopens them lazily.
   */
  protected final void close2() {
    effectiveLoading = true;
    try {
      if (inputStream != null) inputStream.close();
    } catch (Exception exb) {
      Settings.logError(exb.toString(), "MMFCS");
    }
    try {
      if (fc != null) fc.close();
    } catch (Exception exb) {
      Settings.logError(exb.toString(), "MMCC");
    }
    inputStream = null;
    fc = null;
  }

  /**
   * The sign of the record length gives the type: positive means image (0), negative means vector
   * (2), and zero means error (1).
   */
  protected final byte getTileType(int recID) {
    if (effectiveLoading) return 1;  // error

    if (recordLengths[recID] > 0) {
      return 0;  // Image
    } else if (recordLengths[recID] < 0) {
      return 2;  // Vector
    } else {
      return 1;  // error
    }
  }

  /**
   * Images report 0. Otherwise the magnitude is returned, so a length of -350 gives 350.
   */
  protected final int getTileSize(int recID) {
    if (recordLengths[recID] > 0) {
      return 0;  // Image
    } else {
      return Math.abs(recordLengths[recID]);
    }
  }

  /**
  * Retrieves a map tile
  */
  protected final Image getTileImage(int recID) {
    if (effectiveLoading) return null;  // loading something else

    // Only positive length (image) records are read. Vector and zero length records return null.
    if (recordLengths.length > recID && recordLengths[recID] > 0) {

      Image im = null;
      byte[] b;
      IdSequence is;
      // The file is only touched when the tile cache misses.
      if ((is = FileStore.findCached(path, recID)) != null) {
        im = FileStore.loadImage(is);

      } else {

        try {
          if (fc == null) {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            if (!fc.exists()) {
              try { fc.close(); } catch (Exception exc) {}
              fc = null;
              return null;
            }
          }
          // A fresh stream is moved past the header, so numBytesRead counts bytes from the start
          // of the record data.
          if (inputStream == null) {
            inputStream = ((InputConnection) fc).openInputStream();
            inputStream.skip(recordStart);
            numBytesRead = 0;
          }

          // Need to reposition Stream
          if (recordOffsets[recID] < numBytesRead) {
            inputStream.close();
            inputStream = ((InputConnection) fc).openInputStream();
            numBytesRead = 0;
            skipBytes(recordOffsets[recID] + recordStart);
          } else if (recordOffsets[recID] > numBytesRead) {
            skipBytes(recordOffsets[recID] - numBytesRead);
          }

          // Now have the correct record byte count skipped
          b = new byte[recordLengths[recID]];
          FileStore.readFully(inputStream, b);

          // Later records can now be reached by skipping forward without reopening.
          numBytesRead = recordOffsets[recID] + recordLengths[recID];

          // Create image from file offset
          im = FileStore.decodeTile(path, recID, b);

        } catch (Exception exb) {
          Settings.logError(exb.toString(), "MMMGI");
        }
          
      }
      return im;
    } else {
      return null;
    }
  }

  /**
   * Always returns 0. In chunked mode the bytes are read and discarded instead of calling skip().
   * The buffer comes from available(), uses 10240 when that is over 10240 or under 50, and is
   * capped at numBytes. For example, skipping 30000 with 4096 available gives seven full reads and
   * one of 1328.
   */
  private long skipBytes(long numBytes) throws IOException {

    // Skip by reading in chunks when chunked skipping is enabled
    if (Settings.alternateMapLoading) {
      int numleft = (int) numBytes;
      int buffsize = inputStream.available();
      if (buffsize > 10240 || buffsize < 50) buffsize = 10240;

      if (buffsize > numBytes) buffsize = numleft;

      byte[] b = new byte[buffsize];
      while (numleft > 0) {
        int n;
        if (numleft > buffsize) {
          n = inputStream.read(b);
        } else {
          n = inputStream.read(b, 0, numleft);
        }
        if (n < 0) break;
        numleft -= n;
      }
      return 0;
    } else {
      inputStream.skip(numBytes);
      return 0;
    }
  }

  /**
   *  Parses the map index header into record offsets and lengths and registers each tile group.
   */
  private void parseIndex(SplashCanvas splash, DelimitedReader dr) {

    // Token layout is groupCount, recordCount, then per group a section: "FILES" with a count, or
    // "TILES" with name, xCount, yCount, width, height, minLon, minLat, maxLon, maxLat. Each
    // section is followed by that many record lengths. Any other section reads no lengths.
    // recordCount must cover the sum of all group counts.
    String token;
    int year = 0;
    int xCount = 0;
    int yCount = 0;
    int xyCount;
    int numBytes = 0;
    int count = 0;
    double minLat;
    double minLon;
    double maxLat;
    double maxLon;
    String section = null;
    String groupName = null;

    groupCount = Integer.parseInt(dr.nextToken());
    recordCount = Integer.parseInt(dr.nextToken());

    recordOffsets = new int[recordCount];
    recordLengths = new int[recordCount];
    
    if (splash != null) splash.setStatus("Processing Indexes");

    for (int g = 0; g < groupCount; g++) {
      section = dr.nextToken();

      xyCount = 0;
      if (section.equals("FILES")) {
        xyCount = Integer.parseInt(dr.nextToken());

      } else if (section.equals("TILES")) {
        groupName = dr.nextToken();

        xCount = Integer.parseInt(dr.nextToken());
        yCount = Integer.parseInt(dr.nextToken());

        int imageWidth = Integer.parseInt(dr.nextToken());
        int imageHeight = Integer.parseInt(dr.nextToken());
        minLon = Double.parseDouble(dr.nextToken());
        minLat = Double.parseDouble(dr.nextToken());
        maxLon = Double.parseDouble(dr.nextToken());
        maxLat = Double.parseDouble(dr.nextToken());

        xyCount = xCount * yCount;

        // count is the index of this group's first record, since records of all groups are
        // numbered contiguously.
        Geofence.register(new GeoGridCell(minLon, minLat, maxLon, maxLat,
                           xCount, yCount, imageWidth, imageHeight, count, path, groupName));
      }

      for (int i = 0; i < xyCount; i++) {

        recordLengths[i + count] = Integer.parseInt(dr.nextToken());
        recordOffsets[i + count] = numBytes;

        // Only positive lengths advance the offset. Lengths 100, -40, 200 give offsets 0, 100,
        // 100.
        if (recordLengths[i + count] > 0) numBytes += recordLengths[i + count];

        // year counts records processed, for a progress update every 100.
        if (++year % 100 == 0 && splash != null) splash.setProgress((double) year / (double) recordCount);
      }
      count += xyCount;
    }
  }


}
