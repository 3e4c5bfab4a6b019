/*
 * Loads one vector map tile into a slot of the shared TMJ.mapTiles array on a worker thread that
 * the constructor starts. It tries the FileStore cache first and otherwise fetches the tile over
 * HTTP, writing a progress code into TMJ.tileStatus for that slot as it goes. While loading, the
 * slot holds a placeholder Tile whose label reports the outcome. A shared pending list of tile
 * keys lets isPending tell callers which tiles are in flight, and isBusy reports whether any slot
 * status is non-zero. The static findElementAt and findRelated search the loaded tiles for the map
 * element nearest a point, and for the others that share its name hash.
 */
package ralvaria;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Loads a single vector map tile on its own thread, from the local cache or else from the web

public final class TileLoader implements Runnable
{

	private boolean done = false;
	private Thread worker = null;

	/**
	 * Requested row, column and zoom, plus s, the index into TMJ.mapTiles and TMJ.tileStatus that
	 * this loader writes to.
	 */
	private int r, c, z, s;
	/**
	 * Single-letter progress marker advanced as run proceeds, ending at '-' once finished.
	 */
	char state = '-';

    /**
     * Time in seconds, set by refreshCutoff, that download URLs compare against before adding the
     * u=y flag.
     */
    private static int cutoffTime = 0;
	// keys ("z..r..c..") of the tiles currently being loaded
	private static Vector pending = new Vector();


	public TileLoader(int zoom, int row, int column, int slot)
	{
		r = row;
		c = column;
		z = zoom;
		s = slot;
		state = 'N';

		// The thread starts at once, so run may already be executing when the constructor returns.
		worker = new Thread(this, "TILEV" + zoom + "-" + row + "-" + column);
		worker.start();
	}



	protected static void refreshCutoff()
	{
		// Cutoff is 30 seconds past the current time, which is kept in milliseconds; e.g. 125000
		// ms gives 155.
		cutoffTime = (int)(JourneyCanvas.currentTime/1000L) + 30;
	}



	final protected boolean isDone()
	{
		return done;
	}



	public final void run()
	{

		state = 'R';
		// Returns before the tile key is registered in pending, so isPending stays false for this
		// tile.
		if(!Settings.vectorMapsEnabled)
			return;

		synchronized(pending)
		{
        	// Registered before any loading and removed at the end of run, so isPending sees the
        	// tile for the whole attempt.
        	pending.addElement("z"+z+"r"+r+"c"+c);
		}
		String tileUrl;
		HttpConnection con = null;
		InputStream is = null;
		StringBuffer sb = new StringBuffer();
		boolean tileLoaded = false;

		String url = null;
		// A null url means the web step is skipped; a server URL of 15 characters or less counts
		// as unusable.
		if(Settings.tileServerUrl == null || Settings.tileServerUrl.length() <= 15)
			url = null;
		else
		if(!TMJ.connection.isLastResponseOk() || TMJ.connection.isBackingOff())
			url = null;
		else
		{
			// Style 1 passes the tile as query parameters and style 2 as a path; any other style
			// leaves url null.
			if(Settings.tileUrlStyle == 1)
			{
				url = Settings.tileServerUrl + "?t=" + 3  + "&z=" + z + "&r=" + r + "&c=" + c ;

				// Both styles send the licence user and a hash of the upper-cased licence code.
				url += "&un="+ Settings.licenseUser + "&pwh=" + Settings.hashString(Settings.licenseCode.toUpperCase());

				if(JourneyCanvas.frameCounter2 < cutoffTime)
					url += "&u=y";
			}
			else
			if(Settings.tileUrlStyle == 2)
			{
				url = Settings.tileServerUrl + "t" + 3  +"/z" + z + "/r" + r + "/c" + c + ".tmj" ;
				url += "?un="+ Settings.licenseUser + "&pwh=" + Settings.hashString(Settings.licenseCode.toUpperCase());

				if(JourneyCanvas.frameCounter2 < cutoffTime)
					url += "&u=y";
			}
		}

		tileUrl = "file:///e:/TMJVectorMaps/t3z"+z+"r"+r+"c"+c+".tmj";

		// FileStore key for this tile; downloaded tiles that pass the header check are stored
		// under the same key.
		String tempString = "tmjv:t3z"+z+"r"+r+"c"+c+".tmj";

		IdSequence foundFile;
		// Status 3 marks the attempt as started; later codes are 2 cached, 1 download started
		// (left there after a good download), 5 receiving, 6 failed, 7 unavailable, 8 not cached,
		// 9 wrong tile, 0 after a NOLICENSE reply.
		TMJ.tileStatus[s] = 3;
		// placeholder tile shown while the real one is loading
		final Tile yellows = new Tile(z,r,c);
		// Corners of the tile's bounds as x,y pairs, anticlockwise from south-west; the outline
		// below repeats the first corner to close the ring.
		final float [] yBack = new float []{(float)yellows.west,(float)yellows.south,(float)yellows.east,(float)yellows.south,(float)yellows.east,(float)yellows.north,(float)yellows.west,(float)yellows.north};
		new MapElement((short)4, Settings.colorFor(13), null,8,0,0,0,0,0,0,yBack);
		final float [] yOut = new float []{(float)yellows.west,(float)yellows.south,(float)yellows.east,(float)yellows.south,(float)yellows.east,(float)yellows.north,(float)yellows.west,(float)yellows.north,(float)yellows.west,(float)yellows.south,};
		String aString = null;
		MapElement yOutE = new MapElement((short)1, Settings.colorFor(14), null,8,0,0,0,0,0,0,yOut);
		// Label sits two thirds of the way from west to east at mid latitude; e.g. west 0 and east
		// 3 give x = 2.
		final float [] yText = {(float)((yellows.west + yellows.east*2)/3),(float)((yellows.south + yellows.north)/2)};
		MapElement yTextE = new MapElement((short)7, Settings.colorFor(14), "Tile Loading",8,2,0,0,0,0,0,yText);

		// The placeholder only fills an empty slot, so a tile already in that slot stays until it
		// is replaced.
		if(TMJ.mapTiles[s] == null)
			TMJ.mapTiles[s] = yellows;

		// Cached copies of 50 bytes or less are ignored, and the tile is fetched again.
		if((foundFile = FileStore.load(tempString)) != null && foundFile.byteSize > 50)
        {

            state = 'C';
			final Tile t = new Tile();
			TMJ.mapTiles[s] = null;
			TMJ.mapTiles[s] = t;

			t.parse(FileStore.contentOf(foundFile));
			// The parsed header must match the requested zoom, row and column; otherwise the
			// placeholder goes back in and the status becomes 9.
			if(t.zoom == z && t.row == r && t.column == c)
			{
				t.cacheKey = "z"+z+"r"+r+"c"+c;
				yTextE.setName(t.cacheKey);
				state = 'D';
				tileLoaded = true;

				TMJ.tileStatus[s] = 2;
				// A redraw is requested only when no other tile loads are counted as active.
				if(Tile.activeLoads == 0)
  					RouteRenderer.markDirty();

			}
			else
			{
				TMJ.mapTiles[s] = yellows;
				TMJ.tileStatus[s] = 9;
			}
		}

		if(!tileLoaded)
		{
			// Downloading needs an active connection, a usable url and uploads enabled; otherwise
			// the slot ends with status 8.
			if(TMJ.connection.isActive() && url != null  && Settings.uploadEnabled)
			{
				yTextE.setName("Downloading From Web");

				yOutE.resetColor(136);
				worker.setPriority(1);

                state = 'w';

				try
				{

					TMJ.tileStatus[s] = 1;

					con = (HttpConnection)Connector.open(url + WebSync.blankValue());
					con.setRequestMethod(HttpConnection.GET);
					state = 'W';
					TrackStore.pendingTrackCount++;
					int responseCode = con.getResponseCode();

					if(responseCode == HttpConnection.HTTP_OK)
					{
					 	// Each request is counted as a fixed 100 bytes sent, not a measured size.
					 	TrackStore.webBytesSent += 100L;
					 	TrackStore.webBytesSentTally+=100;

                        state = 'x';
					 	is = con.openInputStream();
                        StreamBuffer bb;

						TMJ.tileStatus[s] = 5;

						int len = 0;

						// Without a Content-Length the buffer starts at 16384 bytes; otherwise it
						// starts at the stated length.
						if(con.getLength() < 0)
						 	bb = new StreamBuffer(16384,16384);
						else
							bb = new StreamBuffer((int)con.getLength(),1024);

                        int totalRead = 0;
						// Reads until bb.read returns -1, adding each chunk to the byte totals and
						// yielding between chunks.
						while ((len = bb.read(is)) > -1)
						{
							totalRead+=len;
                            TrackStore.webBytesReceivedTally+=len;
                            TrackStore.webBytesReceived += len;
							try{  Thread.yield();}catch(Exception e){}
						}
                        state = 'X';
						is.close();

   	                    TrackStore.webReplyCount++;
						// anything this short is a status reply rather than tile data
						if(totalRead > 50)
						{
							// A reply over 50 bytes is parsed as a tile, which is put into the
							// slot before parsing starts.
							Tile t = new Tile();
							TMJ.mapTiles[s] = null;
							TMJ.mapTiles[s] = t;
							TMJ.tileStatus[s] = 1;

 								Settings.tilesLoaded++;
							t.parse(bb.getData());
							if(t.zoom == z && t.row == r && t.column == c)
							{
								state = 'y';
								// Only a tile whose header matches is written to the cache, with
								// exactly totalRead bytes.
								FileStore.store(tempString, bb.getData(), totalRead);
								t.cacheKey = "z"+z+"r"+r+"c"+c;
								yTextE.setName(t.cacheKey);

							if(Tile.activeLoads == 0)
  								RouteRenderer.markDirty();

							}
							else
							{
								yTextE.setName("Invalid Tile Format!");
								TMJ.mapTiles[s] = yellows;
								TMJ.tileStatus[s] = 9;
							}


						}

						else
						{

                            // A short reply is read as a text status word.
                            String reply = new String(bb.getData(), 0, bb.size());

							if(reply.equals("NOLICENSE"))
							{

								// This 12-character marker is not longer than 15, so later loaders
								// build no url and skip the web step.
								Settings.tileServerUrl = "TRIALEXPIRED";
								yTextE.setName("Vector Tile Trial Expired");



								JourneyCanvas.setAlertContent("Trial Expired","Your Vector Map Trial data has now expired so map downloads are no longer available, "+
										"Please see www.tilemaps.example for information on upgrading to the full version of TMJ-Mobile.",(byte)8,0);

								TMJ.mapTiles[s] = yellows;
								// Status 0 means this slot no longer makes isBusy return true.
								TMJ.tileStatus[s] = 0;
								yellows.state = 0;
							}
							else
							{
								yTextE.setName("Tile currently unavailable");
								TMJ.mapTiles[s] = yellows;
								TMJ.tileStatus[s] =  7;
								yellows.state = 3;

							}

                            // The placeholder's timestamp records when the status reply arrived.
                            yellows.timestamp = JourneyCanvas.currentTime;

							}

                        state = 'Y';

					}

					else
					{
						// Any non-200 code counts as a failure on the shared connection and marks
						// the slot with status 6.
						TrackStore.pendingRouteCount++;

						TMJ.connection.incrementFailures();

                        state = 'Z';

						TMJ.tileStatus[s] = 6;
					}

				}
				catch(Exception e)
				{
		 			// An exception anywhere in the request is handled the same way as a bad
		 			// response code and is logged under tag VTL1.
		 			TrackStore.pendingRouteCount++;

					TMJ.tileStatus[s] = 6;
					TMJ.connection.incrementFailures();
					Settings.logError(e.toString(),"VTL1");

                    state = 'F';
				}
				finally
				{

					// Each close is wrapped separately, so a null or already-closed connection or
					// stream does not stop the other close.
					try{con.close();}catch(Exception e){}
					try{is.close();}catch(Exception e){}

				}

			}
			else
			{


										yTextE.setName("Tile not cached");
										TMJ.mapTiles[s] = yellows;
										TMJ.tileStatus[s] = 8;
			}
		}

		synchronized(pending)
		{
			// Removed with the same key format as it was added, whatever the outcome.
			pending.removeElement("z"+z+"r"+r+"c"+c);
		}
		state = '-';
		// done is set last, so isDone turns true only after pending has been updated.
		done = true;
	}



	protected static boolean isPending(int zoom, int row, int column)
	{
		synchronized(pending)
		{
			if(pending.contains("z"+zoom+"r"+row+"c"+column))
				return true;
			return false;
		}
	}



	protected static boolean isBusy()
	{
		// Returns true while any slot status is non-zero, including finished codes such as 2 or 8;
		// only 0 counts as idle.
		for(int i = 0; i < TMJ.tileStatus.length; i++)
		{
			if(TMJ.tileStatus[i] != 0)
				return true;
		}
		return false;
	}



	// Finds the map element nearest to (x,y) within the given ranges, searching layers 0, 2 and 3 (or only layer 2)
	protected static RouteSelection findElementAt(double x, double y, double rangeX, double rangeY, boolean pointsOnly, boolean firstTileOnly, boolean withRelated)
	{
		try
		{
			float left = (float)(x - rangeX);
			float right = (float)(x + rangeX);
			float bottom = (float)(y - rangeY);
			float top = (float)(y + rangeY);
			float best = 1000.0F;	// squared distance of the best match so far
			int bestLayer = 0;
			MapElement found = null;
			// Layers visited are 0, 2 and 3 normally, or layer 2 alone when pointsOnly is set;
			// layer 1 is never searched.
			int layer = pointsOnly ? 2 : 0;
			while(true)
			{
				int current = layer;
				if(layer >= (pointsOnly ? 3 : 4))
					break;
				// firstTileOnly limits the search to slot 0.
				for(int t = 0; t < (firstTileOnly ? 1 : TMJ.mapTiles.length); t++)
				{
					Tile tile;
					// Only loaded tiles whose bounds overlap the search box are scanned.
					if((tile = TMJ.mapTiles[t]) != null && tile.loaded && tile.east > left && tile.west < right && tile.north > bottom && tile.south < top)
					{
						MapElement [] elements = tile.items[current];
						for(int i = 0; i < elements.length; i++)
						{
							MapElement e;
							// An element needs a non-zero name hash (type 9 is exempt) and a
							// bounding box overlapping the search box.
							if((e = elements[i]) != null && (e.nameHash != 0 || e.type == 9) && e.maxX > left && e.minX < right
									&& e.maxY > bottom && e.minY < top)
							{
								float dist;
								switch(e.type)
								{
									case 0:
									case 4:
									case 6:
									case 8:
										// Point-like types replace the current match only when
										// their squared distance is under half the best; with the
										// starting 1000, that means under 500.
										if((dist = (float)((e.originX - x)*(e.originX - x) + (e.originY - y)*(e.originY - y))) < best/2.0F)
											break;
										continue;
									case 1:
									case 2:
									{
										// squared distance from the point to each segment of the line
										float [] pts;
										float px = (pts = e.getPoints())[0];
										float py = pts[1];
										// Lines accept only segments within rangeX, compared as
										// squared distances.
										float limit = (float)(rangeX*rangeX);
										for(int k = 2; k < pts.length; k += 2)
										{
											float nx = pts[k];
											float ny = pts[k+1];
											float d;
											// The point must lie inside the segment's bounding
											// box; d is the squared perpendicular distance, the
											// cross product squared over the squared length. E.g.
											// segment (0,0)-(2,0) and point (1,1): cross 2,
											// squared 4, divided by length² 4 gives 1.
											if(x >= Math.min(px,nx) && x <= Math.max(px,nx)
													&& y >= Math.min(py,ny) && y <= Math.max(py,ny)
													&& (d = (float)Math.abs(((y - py)*(nx - px) - (ny - py)*(x - px))
													* ((y - py)*(nx - px) - (ny - py)*(x - px)))
													/ ((ny - py)*(ny - py) + (nx - px)*(nx - px))) < best
													&& d < limit)
											{
												found = e;
												best = d;
												bestLayer = current;
											}
											py = ny;
											px = nx;
										}
										continue;
									}
									case 3:
									case 5:
									{
										// measured along the centre line of the strip, allowing for its width
										float [] pts;
										// Strips store pairs of edge points, four floats per step;
										// the centre line joins the midpoints of each pair and
										// needs at least two pairs.
										if((pts = e.getPoints()).length >= 8)
										{
											float px = (pts[0] + pts[2])/2.0F;
											float py = (pts[1] + pts[3])/2.0F;
											// The hit margin is three quarters of the line width;
											// it widens the box test and caps d at the margin
											// squared.
											float margin = e.getLineWidth()*0.75F;
											for(int k = 4; k < pts.length; k += 4)
											{
												float nx = (pts[k] + pts[k+2])/2.0F;
												float ny = (pts[k+1] + pts[k+3])/2.0F;
												float d;
												if(x + margin >= Math.min(px,nx) && x - margin <= Math.max(px,nx)
														&& y + margin >= Math.min(py,ny)
														&& y - margin <= Math.max(py,ny)
														&& (d = (float)Math.abs(((y - py)*(nx - px) - (ny - py)*(x - px))
														* ((y - py)*(nx - px) - (ny - py)*(x - px)))
														/ ((ny - py)*(ny - py) + (nx - px)*(nx - px))) < best
														&& d < margin*margin)
												{
													found = e;
													best = d;
													bestLayer = current;
												}
												py = ny;
												px = nx;
											}
										}
										continue;
									}
									case 9:
										// Type 9 wins if it is closer than the best, or within
										// three times the best squared distance when the current
										// match is another type; with no match yet, only the plain
										// closer test applies.
										if(!((dist = (float)((e.originX - x)*(e.originX - x)
												+ (e.originY - y)*(e.originY - y))) < best)
												&& (found == null || found.type == 9 || !(dist < best*3.0F)))
											continue;
										break;
									default:
										continue;
								}
								found = e;
								best = dist;
								bestLayer = current;
							}
						}
					}
				}
				// From layer 0 the next is 2, otherwise the next layer up, giving 0, 2, 3 and then
				// the stop test.
				layer = current + (current == 0 ? 2 : 1);
			}
			float distance;
			// Returns null only when the distance is at least both ranges; e.g. ranges 5 and 5
			// with best 36 give distance 6 and no hit.
			if(!((distance = (float)Math.sqrt(best)) < rangeX) && !(distance < rangeY))
				return null;
			RouteSelection hit;
			(hit = new RouteSelection()).setWaypoint(found);
			hit.setSpeed(distance);
			// Related elements are gathered only for a match from layer 2.
			if(bestLayer == 2 && withRelated)
				findRelated(hit);
			return hit;
		}
		catch(Exception e)
		{
			Settings.logError(e.toString(),"FCI");
			return null;
		}
	}



	// Collects the other loaded layer 2 elements sharing the hit element's group
	protected static void findRelated(RouteSelection hit)
	{
		try
		{
			// Skips a null hit, one that already has related elements, a waypoint with flag 8, or
			// one without a name.
			if(hit == null || hit.waypoints != null || hit.waypoint.hasFlag(8) || !hit.waypoint.hasName())
				return;

			int count = 0;
			// Capacity is 6 plus Settings.extraSlotCount, and scanning stops once it is full.
			MapElement [] related = new MapElement[6 + Settings.extraSlotCount];
			for(int i = 0; i < TMJ.mapTiles.length && count < related.length; i++)
			{
				if(TMJ.mapTiles[i] != null && TMJ.mapTiles[i].loaded)
				{
					MapElement [] points = TMJ.mapTiles[i].items[2];
					for(int j = 0; j < points.length; j++)
					{
						MapElement other;
						// Matches by equal name hash, leaving out the hit element itself.
						if((other = points[j]) != null && other.nameHash == hit.waypoint.nameHash && other != hit.waypoint)
						{
							related[count++] = other;
							if(count >= related.length)
							{
								i = 5;
								break;
							}
						}
					}
				}
			}
			// Unused trailing entries stay null, and waypoints stays null when nothing matches.
			if(count > 0)
				hit.waypoints = related;
		}
		catch(Exception e)
		{
			Settings.logError(e.toString(),"FDP");
		}
	}
}
