/*
 * Runs one file import or export on its own thread, chosen by an integer operation code given to
 * the constructor. run opens the named file through the platform file connection API. Import codes
 * open it for reading; every other code deletes any existing file and creates it fresh for
 * writing. run then calls the one routine for the code and closes the stream and connection.
 * Import routines pull the whole file through readText or readBytes and put parsed data into the
 * static state in TrackStore, TMJ and Settings. Export routines walk that same state and stream
 * text out through writeText, and results surface as log entries or JourneyCanvas alerts rather
 * than return values.
 */
package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Construction starts the worker at once, so each instance performs one transfer and is not reused
 * after run returns.
 */
public final class FileTransferTask implements Runnable {
    
/**
 * Picks the routine run calls and also the open mode: 1, 2, 9, 11, 12, 13 and 19 read the file,
 * and any other value recreates it for writing.
 */
private int operation;
private String fileName;
/**
 * Only one of inputStream and outputStream is opened per run, matching reading, and the close step
 * picks the stream by that same flag.
 */
private FileConnection fileConnection;
private InputStream inputStream;
private OutputStream outputStream;
/**
 * Set to null on each exit path of run.
 */
private Thread worker;
private boolean reading=false;
/**
 * Slot or group selector: the tile slot cleared for operation 13, the group stamped on imported
 * waypoints, and the group filter for waypoint exports, where a negative value selects every
 * visible group above 0.
 */
private int index;

/**
 * Leaves index at 0, so a waypoint import made this way puts waypoints in group 0, and a waypoint
 * export writes only group 0.
 */
public FileTransferTask(String fileName,int operation){
this.fileName=fileName;
this.operation=operation;
// The thread name carries the code, e.g. "FILE13" for a tile import; start comes last so every
// field is set before run can read it.
this.worker=new Thread(this,"FILE" +String.valueOf(operation));
this.worker.start();
}

public FileTransferTask(String fileName, int operation, int zoomIndex){ // index of the tile slot or waypoint group
this.index=zoomIndex;
this.fileName=fileName;
this.operation=operation;
this.worker=new Thread(this,"FILE" +String.valueOf(operation));
this.worker.start();
}

/**
 * Three phases that must stay in order: open, run the one routine for the operation, close. A
 * failure while opening logs and returns before any routine runs; a failure inside a routine is
 * logged and the close phase still runs.
 */
public final void run(){

Settings.logMessage("Import/Export: " + fileName); // write import/export action to event log

// import operations read from the file, all others write to it
if((operation==2)||(operation==1)||(operation==9)||(operation==11)||(operation==13)||(operation==19)||(operation==12)){
reading=true;
}

if (operation==13){ // drop the tile currently held in this slot before reading
// Done before the file is opened, so the slot stays empty even when the file then proves missing
// or unreadable; index must be a valid position in TMJ.mapTiles.
TMJ.mapTiles[index] = null;
}

try{
	if(reading){
	// A missing file on the reading path closes the connection and returns with no log entry and
	// no alert.
	fileConnection = (FileConnection) Connector.open(fileName,Connector.READ);
	if(fileConnection.exists()){
	inputStream =  ((InputConnection)fileConnection).openInputStream();	
	}else{
	((Connection)fileConnection).close();
	worker=null;
	return;	
	}
	}else{	
	// An existing file is deleted and the connection reopened before create, so an export starts
	// from an empty file instead of overwriting the front of the old one.
	fileConnection = (FileConnection) Connector.open(fileName,Connector.READ_WRITE);
	if(fileConnection.exists()){
	fileConnection.delete();
	((Connection) fileConnection).close();
	fileConnection = (FileConnection) Connector.open(fileName,Connector.READ_WRITE);	
	}
	fileConnection.create();
	outputStream = ((OutputConnection)fileConnection).openOutputStream();	
	}
}catch (Exception e){
// Open failures are logged with the file name under the IE tag, and no alert is raised.
Settings.logError(e.toString() + " - " + fileName,"IE");
worker=null;
return;	
}

try{
if(operation==2){
importOziRoute();
}else if(operation==1){
importWaypoints();	
}else if(operation==9) {
importRouteCsv();	
}else if(operation==11) {
importTrackCsv();	
}else if(operation==12) {
importTrackOzi();		
}else if (operation==13){

	// Grows the tile arrays to five slots when they are smaller, clearing the tile cache first, so
	// slot 4 can be addressed below.
	if (TMJ.mapTiles.length < 5){
	Tile.clearAll(); // remove any cached tiles
	TMJ.mapTiles = new Tile[5];
	TMJ.tileStatus = new byte[5];
	}
	
	TMJ.mapTiles[4] = null; // first remove any loaded vector tile
	TMJ.tileStatus[4] = 0; // slot 4 holds the vector tile
	byte[] tileVec=readBytes();
	
	if(tileVec==null){
	JourneyCanvas.setAlertContent("Import Error", "Could not read from file",(byte)8,0);
	}else if(tileVec.length < 3){ // minimal header check, size must be at least 3
	JourneyCanvas.setAlertContent("Import Error", "File size too small",(byte)8,0);
	}else if(!(tileVec[0] == (byte)0x54) || !(tileVec[1] == (byte)0x4D) || !(tileVec[2] == (byte)0x4A)){
	JourneyCanvas.setAlertContent("Import Error", "Not a valid TMJ Vector file",(byte)8,0);
	}else{
	Tile vtile = new Tile(tileVec);
	TMJ.mapTiles[4] = vtile;
	// tileStatus[4] is 2 only when slot 4 holds a tile built from this file; every error path leaves
	// it 0.
	TMJ.tileStatus[4] = 2;	
	}
	
}else if (operation==19){ // import settings file
	byte[] settings=readBytes();
	// The parsed bytes go to Settings.parseRecord, and its result becomes the dirty flag for
	// settings.
	Settings.settingsDirty = Settings.parseRecord(settings);
	// The alert text depends on whether all three licence fields are non-empty after parsing; if
	// any is null or empty, the user is asked to enter them.
	if ((Settings.licenseEmail==null) || (Settings.licenseEmail.length()==0) || (Settings.licenseUser==null) || (Settings.licenseUser.length()==0) || (Settings.licenseCode==null) || (Settings.licenseCode.length()==0)) {
	JourneyCanvas.setAlertContent("SETTINGS IMPORTED", "The Settings file imported successfully! Please set your TMJ Username, Device Code and Password via the Menu/Settings/Other Settings screen.",(byte)2, 0);
	}else {
	JourneyCanvas.setAlertContent("SETTINGS IMPORTED", "The Settings file imported successfully!",(byte)2, 0);	
	}
	// Operation 18 calls these same three methods in the same order with the file's output stream
	// to write a backup; here they get null.
	Settings.saveOptions((OutputStream) null); // save imported settings
	Settings.saveSettings((OutputStream) null, true); // also save imported userdata
	Settings.savePosition((OutputStream) null);
	Settings.settingsLoaded=true;
}else if(operation==4){
exportRouteOzi();
}else if(operation==16){
exportRouteTmj();
}else if(operation==3){
exportWaypointsOzi();
}else if(operation==14){
exportWaypointsOsm();
}else if(operation==15){
exportWaypointsGpx();
}else if(operation==8) { 
exportTrackOzi();
}else if(operation==6) { 
exportTrackGpx();
}else if(operation==10) { 
exportTrackCsv();
}else if(operation==7) { 
exportTrackKml();
}else if(operation==17){
// Title with version and current date, a platform line from the microedition.platform property,
// then the log text, all through writeText so they share one encoding.
writeText("TMJ-Mobile (" + Settings.appVersion + ") Event Log\n" + Formatter.formatDate(null,3,true));
writeText(("\nPlatform: " + System.getProperty("microedition.platform") + "\n"));
writeText(Settings.getLogText());
JourneyCanvas.setAlertContent("Event Log Exported!", "Log Saved to\n" + fileName,(byte)2,0);	
}else if (operation==18){
// Options, settings and position are written back to back into the one file, the same order the
// settings import saves them in.
Settings.saveOptions(outputStream);
Settings.saveSettings(outputStream, true);
Settings.savePosition(outputStream);
JourneyCanvas.setAlertContent("Settings Saved!", "Settings Backup File saved as " + fileName,(byte)2,0);		
}else if(operation == 20){
writeText(TrackStore.buildStatusReport());
JourneyCanvas.setAlertContent("Track Report Exported!", "Saved Track Summary Report to " + fileName,(byte)2,0);		
}

}catch (Exception e){
// Routine failures are logged but not re-thrown; any output already written stays in the file, and
// the close phase below still runs.
Settings.logError(e.toString() + " - " + fileName,"IE");
}
try{
// The stream closed is chosen by reading, matching the one opened in the first phase.
if(reading){
inputStream.close();
((Connection)fileConnection).close();
}else{	
outputStream.close();
((Connection)fileConnection).close();
}
}catch (Exception e){
Settings.logError(e.toString(),"IEC");	
}

worker=null;
return;
}

/**
 * Write errors are logged under FO and swallowed, so the caller goes on with the next piece and a
 * failed write only shows in the log.
 */
private void writeText(String text){
try{	
byte[] utf8;
	// UTF-8 is used only when both the user setting and the device support flag are on; the XML
	// exporters pick their declared encoding from the same two flags, so header and bytes agree.
	if (Settings.useUtf8 && Settings.utf8Supported) {
	utf8 = text.getBytes("utf-8");
	}else {
	utf8 = text.getBytes("ISO-8859-1");	
	}
	outputStream.write(utf8);
}catch (Exception e){
Settings.logError(e.toString(),"FO");	
}
}

/**
 * Reads the whole file, sized by fileSize(); returns "" when the file is empty or
 * reading fails.
 */
private String readText(){
String text="";
try{
// The buffer is sized from the connection's fileSize and filled by one FileStore.readFully call.
int size=(int)fileConnection.fileSize();
byte[] data=new byte[size];
if(FileStore.readFully(inputStream,data)>0){
	// Same two flags as writeText, so a file exported under the current settings is read back with
	// the same charset.
	if (Settings.useUtf8 && Settings.utf8Supported) {
	text=new String(data,"utf-8");	
	}else {
	text=new String(data,"ISO-8859-1");	
	}
}
}catch (Exception e){
Settings.logError(e.toString(),"FTS");	
}
return text;
}

/**
 * Raw file contents sized from fileSize, or null when the read yields nothing or throws; the tile
 * import tests for null before using the result.
 */
private byte[] readBytes(){
byte[] data=null;
try{
int size=(int)fileConnection.fileSize();
data=new byte[size];
if(FileStore.readFully(inputStream,data)<=0){
return null;	
}

}catch (Exception e){
Settings.logError(e.toString(),"FTR");	
return null;
}
return data;
}

/**
 * Reads the route layout exportRouteOzi writes: four header lines skipped, then lines split by
 * DelimitedReader's default delimiter whose first field is W, so the R line is passed over.
 * Latitude and longitude come from fields 5 and 6 and an optional label from field 13. Points are
 * inserted one by one and recalculateRoute runs once at the end.
 */
private void importOziRoute(){

if (!Settings.appendOnImport){
TrackStore.clearRoute();
}

DelimitedReader reader=new DelimitedReader(readText(),"\n");
int wpID=-1;
int count=0;
if(reader.hasMore()) reader.nextToken(); //ignore header lines 
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();

while(reader.hasMore()){

DelimitedReader dline=new DelimitedReader(reader.nextToken().trim());
if((dline.countTokens()>7)&&(dline.getToken(0).trim().equals("W"))){
	// wpID starts at -1, so the first W line fixes the route number and later lines must match it;
	// with lines W,1,... and W,2,... only route 1 is kept.
	if((wpID<0)||(Integer.parseInt(dline.getToken(1).trim())==wpID)){
	wpID=Integer.parseInt(dline.getToken(1).trim());	
	double lat=Double.parseDouble(dline.getToken(5).trim());
	double lon=Double.parseDouble(dline.getToken(6).trim());
    MapPoint routePoint = new MapPoint(lat,lon,0); // altitude from the file is not used

	// exportRouteOzi writes 0 in field 13 for unlabelled points, and this check skips that value
	// as well as an empty field.
	if((dline.getToken(13)!=null)&&(dline.getToken(13).length()>0)&&(!dline.getToken(13).equals("0"))){ // set any location info on point
	routePoint.label = decodeField(dline.getToken(13).trim());
	// One labelled point sets routeState to 1 for the route as a whole.
	routePoint.state = 1;
	TrackStore.routeState=1;
	}

	// Recalculation is deferred to the single call after the loop rather than made per point.
	TrackStore.insertRoutePoint(routePoint,-1,false);	
	
	count++;
	  }
 	}
    }

	TrackStore.recalculateRoute();

JourneyCanvas.setAlertContent("Route Imported", "Loaded " + count + " routepoints from " + fileName,(byte)2,0);	
}

/**
 * Reads the layout exportRouteTmj writes: one title line, then latitude, longitude, optional
 * altitude, optional label and optional mode. Mode is stored halved because the exporter writes
 * mode*2; a file value of 6 gives mode 3, and integer division turns 7 into 3 as well.
 */
private void importRouteCsv(){

if (!Settings.appendOnImport){
TrackStore.clearRoute();
}

DelimitedReader dline;
DelimitedReader reader=new DelimitedReader(readText(),"\n");
int count=0;

if(reader.hasMore()) reader.nextToken(); //ignore header line 
	
	while(reader.hasMore()){

		dline=new DelimitedReader(reader.nextToken().trim());
		// Lines with fewer than two fields, such as a blank last line, are skipped.
		if(dline.countTokens()>1) {
			double lat=Double.parseDouble(dline.getToken(0).trim());
			double lon=Double.parseDouble(dline.getToken(1).trim());
			double alt=0;
			
			if(dline.countTokens()>2){
			alt=Double.parseDouble(dline.getToken(2).trim());
			}
			
			MapPoint routePoint = new MapPoint(lat,lon,alt);

			if(dline.countTokens()>3){
			routePoint.label = dline.getToken(3);
			routePoint.state = 1;
			TrackStore.routeState=1;	
			}	

			if(dline.countTokens()>4){
			routePoint.mode = (byte)(Integer.parseInt(dline.getToken(4))/2);	
			}
		
			TrackStore.insertRoutePoint(routePoint,-1,false);
			count++;
		
			}
	
	}
	
	// When routeState is 1, the last point of the whole route list, including existing points when
	// appending, is relabelled Destination with mode 0.
	if(TrackStore.routeState==1){
	((MapPoint)TrackStore.routePoints.lastElement()).label = "Destination"; // label the last routepoint when the route has labels
	((MapPoint)TrackStore.routePoints.lastElement()).mode = 0;
	((MapPoint)TrackStore.routePoints.lastElement()).state = 1;	
	}

	TrackStore.recalculateRoute();

JourneyCanvas.setAlertContent("Route Imported", "Loaded " + count +" routepoints from " + fileName,(byte)2,0);	
}

/**
 * Skips four header lines, matching the four exportWaypointsOzi writes, then reads lines with more
 * than five fields: label in field 1, latitude and longitude in 2 and 3, icon in 5, and the
 * description from field 10, where the exporter puts the link text. Each waypoint is stamped with
 * index as its group, and saveWaypoints runs once after the loop.
 */
private void importWaypoints(){

Waypoint2 waypoint;
int count=0;
String label;
String desc;
double lat,lon;
int icon;

DelimitedReader reader=new DelimitedReader(readText(),"\n");
DelimitedReader dline;

if(reader.hasMore()) reader.nextToken(); //ignore header lines 
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();

while(reader.hasMore()){
dline=new DelimitedReader(reader.nextToken().trim());
if(dline.countTokens()>5){
	label = dline.getToken(1).trim();
	lat=Double.parseDouble(dline.getToken(2).trim());
	lon=Double.parseDouble(dline.getToken(3).trim());
	// An empty icon field gives icon 0.
	if(dline.getToken(5).trim().length()>0){
	icon = Integer.parseInt(dline.getToken(5).trim());	
	}else{
	icon = 0;	
	}
	if(dline.countTokens() > 10){
	// String.trim strips only characters at or below the space, so the appended 0xA0 survives
	// decodeField, and spaces just before it stay too; leading spaces are still removed.
	desc = decodeField(dline.getToken(10) + (char)0xA0); // keep a non-breaking space on the end of the description
	}else{
	desc = null;	
	}
	
// Clamping happens before the byte cast, e.g. 250 becomes 110 and -3 becomes 0, so the cast cannot
// wrap.
waypoint = new Waypoint2(label,desc,false,0,lat,lon,0,(byte)Math.max(0,Math.min(110,icon)),index); // icon clamped to 0..110
TrackStore.addWaypoint(waypoint,false,true);
count++;

   }
 }

TrackStore.saveWaypoints(true,false);
JourneyCanvas.setAlertContent("Waypoints Imported", "Loaded " + count + " waypoints from " + fileName,(byte)2,0);
}

/**
 * One title line, then one line per route point: latitude, longitude, altitude, and, for a point
 * whose state is not 0 and whose label is set, the label and mode*2. importRouteCsv reads this
 * back.
 */
private void exportRouteTmj(){
String point;
MapPoint routepoint;

// Non-breaking spaces in the formatted date are swapped for plain spaces.
writeText("TMJ-Mobile Route File (TMJ v" + Settings.appVersion + " - www.routelog.example) " + Formatter.formatDate(null, 3,true).replace('\u00a0',' ') + "\r\n");

for(int i=0; i < TrackStore.routePoints.size(); i++){
	routepoint = ((MapPoint)TrackStore.routePoints.elementAt(i));
	if (routepoint.state == 0 || routepoint.label == null){
	point = (routepoint.location.latitude + "," + routepoint.location.longitude + "," + routepoint.location.altitude + "\r\n");
	}else{
	String label = routepoint.label; // strip any commas and newlines from routepoint label
	// Commas become semicolons and line breaks spaces so the line keeps its field count; mode 3 is
	// written as 6 and halved again on import.
	point = (routepoint.location.latitude + "," + routepoint.location.longitude + "," + routepoint.location.altitude + "," + label.replace(',', ';').replace('\n', ' ').replace('\r', ' ') + "," + routepoint.mode*2 + "\r\n");	
	}
	
	writeText(point);
}

JourneyCanvas.setAlertContent("Route Exported!", "Saved " + TrackStore.routePoints.size() + " routepoints to " + fileName,(byte)2,0);	
}

/**
 * Four header lines and an R line, then one W line per point numbered from 1; the label goes
 * through encodeField into field 13, where importOziRoute looks for it.
 */
private void exportRouteOzi(){
String point;
MapPoint routepoint;

writeText("OziExplorer Route File Version 1.1\r\n");
writeText("WGS 84\r\n");
writeText("Reserved 1\r\n");
writeText("Reserved 2\r\n");

writeText("R,1,TMJ-Mobile Route,Route exported from TMJ-Mobile v" + Settings.appVersion + " (www.routelog.example) " + Formatter.formatDate(null, 3,false) + " GMT,255" + "\r\n");

for(int i=0; i < TrackStore.routePoints.size(); i++){
	routepoint = ((MapPoint)TrackStore.routePoints.elementAt(i));
	if (routepoint.state == 0 || routepoint.label == null){
	point = ("W,1," + (i+1) + "," + (i+1) + ",Routepoint " + (i+1) + "," + routepoint.location.latitude + "," + routepoint.location.longitude + ",,0,0,3,0,65535,0,0,0" + "\r\n");
	}else{
	point = ("W,1," + (i+1) + "," + (i+1) + ",Routepoint " + (i+1) + "," + routepoint.location.latitude + "," + routepoint.location.longitude + ",,0,0,3,0,65535," + encodeField(routepoint.label) + ",0,0" + "\r\n");	
	}
	writeText(point);
}

JourneyCanvas.setAlertContent("Route Exported!", "Saved " + TrackStore.routePoints.size() + " routepoints to " + fileName,(byte)2,0);	
}

private void exportWaypointsOzi(){

Waypoint2 waypoint;

writeText("OziExplorer Waypoint File Version 1.1\r\n");
writeText("WGS 84\r\n");
writeText("Reserved 2\r\n");
writeText("magellan\r\n");

int count=0;

	for(int i=0; i < TrackStore.waypoints.size(); i++){
	waypoint = (Waypoint2)TrackStore.waypoints.elementAt(i);

		// Selection rule shared by the three waypoint exporters: a waypoint is written when its
		// group equals index, or when index is negative and its group is above 0 and marked
		// visible. Index 3 writes only group 3; index -1 writes visible groups 1 and up, never
		// group 0.
		if((waypoint.zoom == index) || ((index < 0)  && (Settings.visibleGroups[waypoint.zoom]) && (waypoint.zoom > 0))){
        	                            	
        count++;
		// The first field is the position in the full list, not count, so filtered output can skip
		// numbers, such as 1, 4, 7.
		writeText(i+1 + "," + encodeField(waypoint.label) + "," + waypoint.location.latitude + "," + waypoint.location.longitude);		
		// Altitude is written in feet to one decimal, e.g. 100 m gives 328.1; an altitude of
		// exactly 0 is written as -777 instead.
		writeText(",33605.0000000, " + waypoint.iconType + ", 0, 3, 0, 65535," + encodeField(waypoint.link) + ", 0, 0, 0, " + (waypoint.location.altitude == 0f ? "-777" : Formatter.formatNumber(waypoint.location.altitude / 0.3048,1)) + ", 5, 0, 10,17,0.0,0,2,,\r\n");
		 }	 
	}

JourneyCanvas.setAlertContent("Waypoints Exported!", "Saved " + count + " waypoints to " + fileName,(byte)2,0);	
}

/**
 * Fits text into one comma-separated field: newlines become U+00A6, commas semicolons, ends
 * trimmed, null gives "". decodeField maps U+00A6 back to newlines, but semicolons stay, so "a,b"
 * returns as "a;b".
 */
private static String encodeField(String field){
	if (field==null) {return "";}
	return field.replace('\n', '\u00a6').replace(',', ';').trim();
}

private static String decodeField(String field){
	if (field==null) {return "";}
	return field.replace('\u00a6', '\n').trim();
}

/**
 * Writes a GPX 1.1 document with one wpt element per selected waypoint. name and desc carry label
 * and link, and sym is the category name for the icon, so iconType must be a valid index into
 * Settings.categoryNames.
 */
private void exportWaypointsGpx(){ 

Waypoint2 waypoint;

if (Settings.useUtf8 && Settings.utf8Supported) {
writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\r\n");	
}else {
writeText("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>\r\n");	
}

writeText("<gpx version='1.1' creator='TMJ-Mobile " + Settings.appVersion + " (www.routelog.example)' xmlns='http://www.topografix.com/GPX/1/1' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>\r\n");

int count=0;

	for(int i=0; i < TrackStore.waypoints.size(); i++){
	waypoint = (Waypoint2)TrackStore.waypoints.elementAt(i);
		
		// Same group selection as exportWaypointsOzi.
		if((waypoint.zoom == index) || ((index < 0)  && (Settings.visibleGroups[waypoint.zoom]) && (waypoint.zoom > 0))){

        count++;
		
		writeText("<wpt lat=\"" + waypoint.location.latitude + "\" lon=\"" + waypoint.location.longitude + "\">\r\n");
		writeText("  <name>" + xmlEscape(waypoint.label) + "</name>\r\n");
		writeText("  <sym>" + xmlEscape(Settings.categoryNames[waypoint.iconType]) + "</sym>\r\n");
		writeText("  <geoidheight>" + waypoint.location.altitude + "</geoidheight>\r\n");
		writeText("  <type>" + waypoint.iconType + "</type>\r\n");		
		writeText("  <desc>" + xmlEscape(waypoint.link) + "</desc>\r\n");
		writeText("</wpt>\r\n");

		 }	 
	}
writeText("</gpx>\r\n");
JourneyCanvas.setAlertContent("Waypoints Exported!", "Saved " + count + " waypoints to " + fileName,(byte)2,0);
}

private void exportWaypointsOsm(){ // export waypoints as OSM XML format, with suggested tags

// map icon index to suggested OSM tag(s) - null if no suggestion available

String[] suggTags = {
null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, 
null, null, "amenity=parking", "railway=station", "aeroway=terminal", "waterway=dock", "tourism=camp_site", 
"tourism=caravan_site", "leisure=marina", "amenity=hospital", "shop=supermarket", "tourism=information", 
"historic=castle", "amenity=bicycle_parking", "tourism=picnic_site", "leisure=golf_course", "amenity=restaurant", 
"amenity=pub", "amenity=telephone", "amenity=telephone", "amenity=place_of_worship", "tourism=viewpoint", 
null, "railway=subway_entrance", "highway=bus_stop", "railway=tram_stop", "amenity=fuel", 
"amenity=post_office", "man_made=windmill", "landuse=commercial", "man_made=tower", "power=tower", 
"amenity=grave_yard", "tourism=attraction", "tourism=museum", "tourism=attraction", "tourism=hotel", 
"leisure=sports_centre", "sport=equestrian", "leisure=fishing", "tourism=zoo", "tourism=zoo", 
"amenity=nightclub", "natural=wood", "amenity=theatre", "amenity=cinema", "tourism=viewpoint", 
"sport=skiing", "amenity=place_of_worship", "natural=beach", "amenity=atm", "amenity=atm", 
"amenity=atm", "historic=monument", "amenity=school", "tourism=attraction", "leisure=park", 
"historic=monument", "amenity=cafe", "amenity=cafe", "amenity=library", "amenity=university", 
"highway=traffic_signals", "amenity=toilets", "sport=soccer", "sport=rugby", "sport=tennis", 
"sport=swimming", "sport=cricket", "highway=speed_camera", "leisure=geocache", "leisure=geocache", 
"leisure=geocache", "leisure=geocache", null, "amenity=recycling", null, null, null, 
"amenity=post_box", null, null, null, null, null, null, null, null, null, 
null, null, null, null, null
};

// suggTags is indexed by iconType; each entry holds key=value pairs separated by semicolons,
// parsed per waypoint below. A null entry means no tag, and the label is then written as a note
// instead of a name.
Waypoint2 waypoint;

if (Settings.useUtf8 && Settings.utf8Supported) {
writeText("<?xml version='1.0' encoding='UTF-8'?>\r\n");
}else {
writeText("<?xml version='1.0' encoding='ISO-8859-1'?>\r\n");	                     	
}

writeText("<osm version='0.5' generator='TMJ-Mobile_" + Settings.appVersion + "'>\r\n");

int count=0;

	for(int i=0; i < TrackStore.waypoints.size(); i++){
	waypoint = (Waypoint2)TrackStore.waypoints.elementAt(i);
		
		if((waypoint.zoom == index) || ((index < 0)  && (Settings.visibleGroups[waypoint.zoom]) && (waypoint.zoom > 0))){
        
		count++;
		
		// count is raised before use, so the ids run -1, -2, -3 in output order.
		writeText("  <node id='" + (-count) + "' action='modify' visible='true' lat='" + waypoint.location.latitude + "' lon='" + waypoint.location.longitude + "'>\r\n"); // negative IDs for new nodes
		
			if (suggTags[waypoint.iconType] == null) { // no tag equivalent for this icon, write the label as a 'note' tag
				if ((waypoint.label != null) && (waypoint.label.length() > 0) && (!waypoint.label.equals(Settings.categoryNames[waypoint.iconType]))) { // don't duplicate point label with symbol name
				writeText("    <tag k='note' v='" + xmlEscape(waypoint.label) + "' />\r\n");
				}
			}else {
			DelimitedReader dline;
			// An entry such as "amenity=parking" splits on ';' into one pair and on '=' into key
			// and value; a piece that does not give exactly two parts is dropped. Keys and values
			// come from the fixed table and are written without escaping.
			DelimitedReader reader=new DelimitedReader(suggTags[waypoint.iconType],";");	
				
				while (reader.hasMore()) {
				dline=new DelimitedReader(reader.nextToken(),"=");
					if (dline.countTokens()==2) {
					writeText("    <tag k='" + dline.getToken(0) + "' v='" + dline.getToken(1) + "' />\r\n");	
					}
				}
				
				if ((waypoint.label != null) && (waypoint.label.length() > 0) && (!waypoint.label.equals(Settings.categoryNames[waypoint.iconType]))) { // don't duplicate point label with symbol name
				writeText("    <tag k='name' v='" + xmlEscape(waypoint.label) + "' />\r\n");	
				}
		
			}

		// Every node gets this source tag, whether or not a category tag or a label was written.
		writeText("    <tag k='source' v='TMJ-Mobile_" + Settings.appVersion + "' />\r\n");
		writeText("  </node>\r\n");

		 }	 
	}
writeText("</osm>\r\n");
JourneyCanvas.setAlertContent("Waypoints Exported!", "Saved " + count + " waypoints to " + fileName,(byte)2,0);
}

/**
 * Four header lines, a track line, the point count, then one line per point: latitude and
 * longitude to 8 decimals, a section flag, altitude in feet to 2 decimals, the time from
 * Settings.toOADate, then date and time strings. importTrackOzi skips those first six lines and
 * reads the same positions back.
 */
private void exportTrackOzi(){ // export track as OziExplorer track file
String point;
GeoPoint trackpoint;
writeText("OziExplorer Track Point File Version 2.1\r\n");
writeText("WGS 84\r\n");
writeText("Altitude is in Feet\r\n");  // altitude is written in feet, stored in metres
writeText("Reserved 3\r\n");
writeText("0,2,16711680,Track exported from TMJ-Mobile v" + Settings.appVersion + " (www.routelog.example) " + Formatter.formatDate(null, 3,false) + " GMT,0,0,2,8421376\r\n"); // track header line including export date
writeText(TrackStore.trackPoints.size() + "\r\n");
for(int i = 0; i < TrackStore.trackPoints.size(); i++){
	trackpoint = (GeoPoint)TrackStore.trackPoints.elementAt(i);
	point = Formatter.formatNumber(trackpoint.latitude, 8) + "," + Formatter.formatNumber(trackpoint.longitude, 8);
	writeText(point);
	// Flag 8 is written as 1 unless the point is last, so a flagged final point is written as 0.
	if ((trackpoint.hasFlag(8)) && (i < TrackStore.trackPoints.size()-1)){ // if start of new segment and more to come, add start flag 
	writeText(",1,");
	}else {
	writeText(",0,");
	}
	writeText(Formatter.formatNumber(trackpoint.altitude / 0.3048, 2) + ",");
    writeText(Settings.toOADate(trackpoint.time)+ ",");
    writeText(Formatter.formatDate(new Date(trackpoint.time),1,false)+ ",");
    writeText(Formatter.formatDate(new Date(trackpoint.time),2,false)+ "\r\n");
}
JourneyCanvas.setAlertContent("Track Exported!", "Saved " + TrackStore.trackPoints.size() + " trackpoints to " + fileName,(byte)2,0);
}

/**
 * One header row and five columns per point; importTrackCsv skips the one header line and reads
 * the columns in the same order.
 */
private void exportTrackCsv(){ // export track in simple csv format
GeoPoint trackpoint;
writeText("Latitude_DegsNorth,Longitude_DegsEast,Altitude_Metres,TimestampGMT_YYYYMMDDHHMMSSsss,NewSectionMarker\r\n");	
for(int i = 0; i < TrackStore.trackPoints.size(); i++){
	trackpoint = (GeoPoint)TrackStore.trackPoints.elementAt(i);
	writeText(Formatter.formatNumber(trackpoint.latitude, 8) + "," + Formatter.formatNumber(trackpoint.longitude, 8) + "," + Formatter.formatNumber(trackpoint.altitude,3) + "," + Formatter.formatDate(new Date(trackpoint.time),16,false));
	if ((trackpoint.hasFlag(8)) && (i < TrackStore.trackPoints.size()-1)){ // at start of new segment (not last point in track)
	writeText(",1\r\n");
	}else {
	writeText(",0\r\n");
	}
}
JourneyCanvas.setAlertContent("Track Exported!", "Saved " + TrackStore.trackPoints.size() + " trackpoints to " + fileName,(byte)2,0);
}

/**
 * Parses points into pointBuffer first, then replaces the track with it or appends it, and finally
 * sorts, rebuilds sections and rewrites the store. appending is true only when the setting is on
 * and a track already exists, so an empty track is always replaced.
 */
private void importTrackCsv(){
GeoPoint trackPoint;
double lat,lon,alt;
long time;
int starter=0;
boolean appending = Settings.appendOnImport && (TrackStore.trackPoints.size() > 0);


Vector pointBuffer = new Vector(50,50); // temporary storage for points, so can decide what to do with them before they are added to trackPoints

DelimitedReader reader=new DelimitedReader(readText(),"\n");

DelimitedReader dline;

int count=0;

if(reader.hasMore()) reader.nextToken(); //ignore header line

while(reader.hasMore()){

	dline=new DelimitedReader(reader.nextToken().trim());
	if(dline.countTokens()>1) {
		// Columns are latitude, longitude, altitude in metres, timestamp and section marker, in
		// the order exportTrackCsv writes them. A line that stops early gives 0 for the rest.
		lat=Double.parseDouble(dline.getToken(0).trim());
		lon=Double.parseDouble(dline.getToken(1).trim());
		alt=dline.countTokens()>2 ? Double.parseDouble(dline.getToken(2).trim()) : 0;
        time=dline.countTokens()>3 ? Formatter.parseTimestamp(dline.getToken(3).trim()) : 0;

		trackPoint = new GeoPoint(lat,lon,alt,time);
        
        // A marker of 1 sets flag 8; any other value, or a missing column, does not set it here.
        starter = dline.countTokens()>4 ? Integer.parseInt(dline.getToken(4).trim()) : 0;
        if (starter == 1){ // 1 = new section
        trackPoint.setFlag(8, true);
        }
        
		pointBuffer.addElement(trackPoint);
		count++;

		}

}

// removedDistance is bracketed around the rebuild: the old first section's statA is added here and
// the new first section's statA taken off afterwards. With an old first section of 500 and a new
// one of 800, removedDistance changes by 500 - 800 = -300.
if(TrackStore.trackSections.size()>0){  // Add length of first section to removed length
	TrackStore.removedDistance+= (long)((GeoBounds)TrackStore.trackSections.firstElement()).statA;
	}
		
	if (!appending){
	// The buffer Vector itself becomes the track, so the old point list is dropped rather than
	// cleared.
	TrackStore.trackPoints = pointBuffer; // use buffered trackpoints as main track
	}else { // Push points off the buffer into the track array
		
		// If appending, mark the first point of the addition and of the existing track as section starts
		if (pointBuffer.size() > 0) {
		((GeoPoint)pointBuffer.firstElement()).setFlag(8,true);
		}
		((GeoPoint)TrackStore.trackPoints.firstElement()).setFlag(8,true);
		
		// buffered trackpoints (i.e. addition) always added to end of existing track
		for(int i=0; i < pointBuffer.size(); i++){
		TrackStore.trackPoints.addElement(pointBuffer.elementAt(i));	
		}	
	}

	// Set to the last index, or 0 for an empty track, before sorting and rebuilding.
	TrackStore.lastFlaggedIndex = Math.max(0,TrackStore.trackPoints.size()-1); // recalculate index and rebuild sections
	TrackStore.sortTrackPoints(null);
	TrackStore.rebuildTrackSections();
	
	if(TrackStore.trackSections.size()>0){  // recalculate this now so that recalculated track length includes the new points
		TrackStore.removedDistance-= (long)((GeoBounds)TrackStore.trackSections.firstElement()).statA;
	}
	
	// Runs last, after sections and removedDistance reflect the new points.
	TrackStore.rewriteTrackStore();
	
JourneyCanvas.setAlertContent("Track Imported", "Loaded " + count + " trackpoints from " + fileName,(byte)2,0);		
}

/**
 * Skips the six lines exportTrackOzi writes before the points and keeps lines with more than five
 * fields: latitude 0, longitude 1, section flag 2, altitude in feet 3, time 4. The buffering,
 * append and removedDistance steps match importTrackCsv.
 */
private void importTrackOzi(){ // import OziExplorer track file
GeoPoint trackPoint;
double lat,lon,alt;
long time;
int starter=0;
DelimitedReader dline;
boolean appending = Settings.appendOnImport && (TrackStore.trackPoints.size() > 0);

Vector pointBuffer = new Vector(50,50); // temporary storage for points, so can decide what to do with them before they are added to trackPoints

DelimitedReader reader=new DelimitedReader(readText(),"\n");

int count=0;

if(reader.hasMore()) reader.nextToken(); //ignore header lines
if(reader.hasMore()) reader.nextToken(); 
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();
if(reader.hasMore()) reader.nextToken();

while(reader.hasMore()){
	
		dline=new DelimitedReader(reader.nextToken().trim());
        
		if(dline.countTokens()>5){
		lat=Double.parseDouble(dline.getToken(0).trim());
		lon=Double.parseDouble(dline.getToken(1).trim());
		
		alt=Double.parseDouble(dline.getToken(3).trim());
		// E.g. 1000 ft gives 304.8 m, so values stored here are in metres like those from
		// importTrackCsv.
		alt *= 0.3048; // convert feet to metres
		
		// Field 4 holds the value exportTrackOzi writes through Settings.toOADate, turned back by
		// fromOADate.
		time=Settings.fromOADate(Double.parseDouble(dline.getToken(4).trim()));

		trackPoint = new GeoPoint(lat,lon,alt,time);
        starter = Integer.parseInt(dline.getToken(2).trim()); // param 3 is flag for whether new track section
        if (starter==1) { // new section flag
        trackPoint.setFlag(8,true);
        }
        // Flag 4 is set on every point read from this format, unlike importTrackCsv.
        trackPoint.setFlag(4,true);

		pointBuffer.addElement(trackPoint); 
		count++;

		}
}

if(TrackStore.trackSections.size()>0){  // Add length of first section to removed length
	TrackStore.removedDistance+= (long)((GeoBounds)TrackStore.trackSections.firstElement()).statA;
	}
	
	if (!appending){
	TrackStore.trackPoints = pointBuffer; // if not appending we'll use exactly the imported data as the track
	}else { // Push points off the buffer into the track array
		
		// If appending, mark the first point of the addition and of the existing track as section starts
		if (pointBuffer.size() > 0) {
		((GeoPoint)pointBuffer.firstElement()).setFlag(8,true);
		}
		((GeoPoint)TrackStore.trackPoints.firstElement()).setFlag(8,true);
		
		// buffered trackpoints are added to end of track
		for(int i=0; i < pointBuffer.size(); i++){
		TrackStore.trackPoints.addElement(pointBuffer.elementAt(i));	
		}	
	}

	TrackStore.lastFlaggedIndex = Math.max(0,TrackStore.trackPoints.size()-1); // recalculate index and rebuild sections
	TrackStore.sortTrackPoints(null);
	TrackStore.rebuildTrackSections();
	
	if(TrackStore.trackSections.size()>0){  // recalculate this now so that recalculated track length includes the new points
		TrackStore.removedDistance-= (long)((GeoBounds)TrackStore.trackSections.firstElement()).statA;
	}
	
	TrackStore.rewriteTrackStore();
	
	JourneyCanvas.setAlertContent("Track Imported", "Loaded " + count + " trackpoints from " + fileName,(byte)2,0);
}

/**
 * All points go into one trk. A flagged point closes the current trkseg and opens a new one before
 * it is written, except at the first and last points, so the first segment is never empty.
 */
private void exportTrackGpx(){ // export track in GPX XML format
GeoPoint trackpoint;

if (Settings.useUtf8 && Settings.utf8Supported) {
writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\r\n");
}else {
writeText("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>\r\n");	
}

writeText("<gpx version='1.1' creator='TMJ-Mobile " + Settings.appVersion + " (www.routelog.example)' xmlns='http://www.topografix.com/GPX/1/1' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>\r\n");

   writeText("<trk>\r\n");
   writeText(" <trkseg>\r\n");
	
	for(int i = 0; i < TrackStore.trackPoints.size(); i++){ // go through stored trackPoints exporting one to the gpx file per iteration
    	trackpoint = (GeoPoint)TrackStore.trackPoints.elementAt(i);
    	if(trackpoint.hasFlag(8) && i > 0 && i < TrackStore.trackPoints.size()-1){
			writeText(" </trkseg>\r\n <trkseg>\r\n"); // only if new gap in track, and not at first or last point of track
    	}
    	writeText("   <trkpt lat='" + Formatter.formatNumber(trackpoint.latitude, 8) + "' lon='" + Formatter.formatNumber(trackpoint.longitude, 8) + "'><ele>" + Formatter.formatNumber(trackpoint.altitude, 3) + "</ele><time>" + Formatter.formatDate(new Date(trackpoint.time),8,false) + "</time></trkpt>\r\n");
	}
    	writeText(" </trkseg>\r\n");
	
	writeText("</trk>\r\n");
	writeText("</gpx>\r\n");
	
	JourneyCanvas.setAlertContent("Track Exported!", "Saved " + TrackStore.trackPoints.size() + " trackpoints to " + fileName,(byte)2,0);
}

/**
 * One Placemark holding a single LineString of all points; section flags are ignored here, so all
 * points form one continuous line.
 */
private void exportTrackKml(){ // export track in Google Earth KML XML format
GeoPoint trackpoint;
if (Settings.useUtf8 && Settings.utf8Supported) {
writeText("<?xml version='1.0' encoding='UTF-8'?>\r\n");
}else {
writeText("<?xml version='1.0' encoding='ISO-8859-1'?>\r\n");	
}
writeText("<kml xmlns='http://earth.google.com/kml/2.0'>\r\n");
writeText(" <Placemark>\r\n");
 writeText("  <Style>\r\n");
 writeText("   <LineStyle>\r\n");
 writeText("    <color>FFBBBBBB</color>\r\n");
 writeText("    <width>2</width>\r\n");
 writeText("   </LineStyle>\r\n");
 writeText("   <PolyStyle>\r\n");
 writeText("    <color>7F808080</color>\r\n");
 writeText("   </PolyStyle>\r\n");
 writeText("  </Style>\r\n");
 writeText("  <LineString>\r\n");
 writeText("   <extrude>1</extrude>\r\n");
 writeText("   <tessellate>1</tessellate>\r\n");
 writeText("   <altitudeMode>absolute</altitudeMode>\r\n");
writeText("   <coordinates>\r\n");
for(int i = 0; i < TrackStore.trackPoints.size(); i++){
trackpoint = (GeoPoint)TrackStore.trackPoints.elementAt(i);
  writeText("    " + (Formatter.formatNumber(trackpoint.longitude, 8) + ", " + Formatter.formatNumber(trackpoint.latitude, 8) + ", " + Formatter.formatNumber(trackpoint.altitude,3) + "\r\n")); // longitude is written before latitude
}
writeText("   </coordinates>\r\n");
writeText("  </LineString>\r\n");
writeText(" </Placemark>\r\n");
writeText("</kml>\r\n");
JourneyCanvas.setAlertContent("Track Exported!", "Saved " + TrackStore.trackPoints.size() + " trackpoints to " + fileName,(byte)2,0);
}

/**
 * Characters above 127 become numeric references, e.g. 'é' becomes "&#233;", so the output is
 * plain ASCII whichever encoding the header declares. Null or empty input gives "".
 */
private static String xmlEscape(String text){ // method to escape any special characters in a string for xml
	if ((text == null) || (text.length() == 0)) {return "";}
	StringBuffer retn = new StringBuffer();
	char c;
	
	for (int i = 0; i < text.length(); i++){
	c = text.charAt(i);
	if (c == '\"') {
	retn.append("&quot;");	
	}else if (c == '\'') {
	retn.append("&apos;");	
	}else if (c == '<') {
	retn.append("&lt;");	
	}else if (c == '>') {
	retn.append("&gt;");
	}else if (c == '&') {
	retn.append("&amp;");
	}else if (c > 127) {
	retn.append("&#" + Integer.toString(c) + ";");	
	}else {
	retn.append(c);	
	}
	}
	
	return retn.toString();	
}

}
