package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Thread used to process data to/from the server.
 */
public final class WebSync implements Runnable {

    /** URL of main server script. */
    protected static String serverUrl="http://www.webhost.example/store070.php5";
    /** URL of main secure server script. */
    private static String secureServerUrl="https://secure.webhost.example/store070.php5";

    /** Distance limits in km per waypoint level, used when pruning distant waypoints. */
    private static byte pruneDistancesKm[]={0,0,1,5,10,25,50,100};

    /** Delay before the next run in milliseconds. */
    private long delayMillis=2000;

    /** Data handler thread. */
    private Thread thread;
    /** Flag for thread activity status. */
    private boolean active=false;
    /** Flag for requesting a new copy of the user list. */
    private boolean sendFullUsers=true;
    /** Flag to indicate that the thread has not terminated. */
    private boolean alive=true;
    /** Flag for connection status. */
    private boolean connected=false;
    /** Flag to show if the server reported the last request as successful. */
    private boolean lastResponseOk=false;
    /** Flag to show when waypoints need to be updated on the server. */
    private boolean waypointsPending=false;
    /** Flag to show that waypoints were received and an alert should be shown. */
    private boolean notifyPending=false;
    /** Flag to show when route data for the map is required. */
    private boolean routesRequested=false;
    /** Flag to show when we are backing off after a run of errors. */
    private boolean backingOff=false;
    /** Test flag. */
    private boolean testRequested=false;
    /** Route sent flag. */
    private boolean routeSent=false;
    /** Location interval of the last tracker received from the server. */
    private int locationInterval=0;
    /** Number of consecutive failures to connect. */
    private int failureCount=0;
    /** Request fragment for route. */
    private String routeParams=null;
    /** Request fragment for geo query. */
    private String geoParams=null;
    /** Reserved request fragment. */
    private String extraParams=null;
    /** Log of status through operation, for diagnostic purposes. */
    private StringBuffer statusLog=new StringBuffer();
    /** Reference to the main canvas. */
    private JourneyCanvas midlet;
    /** Time for next run. */
    private long nextRunTime=0;
    /** Command code for route update, etc. */
    private byte commandCode=0;

    /** Creates a new instance of WebSync */
    public WebSync(JourneyCanvas midlet) {
        this.midlet=midlet;
        active=false;
        thread=new Thread(this,"WEB");
        thread.start();
     }

    /**
     * Activates the web interaction.
     */
    protected final void activate(){
        active=true;
        nextRunTime=0;
     }

    /**
     * Deactivates the web interaction.
     */
    protected final void deactivate(){
        active=false;
        nextRunTime=0;
    }

    /**
     * Sets the flag to request a full copy of the user list
     * on the next run.
     */
    protected final void requestFullUsers(){
        sendFullUsers=true;
    }


    /**
     * Interrupts an idle thread.
     */
    protected final void interruptThread(){
        if (thread==null){
            return;
        }
           try{
               thread.interrupt();
           }
           catch (Exception e){
           }
    }


    /**
     * Checks on whether the queue is backing off instead of active.
     * @return true if backing off.
     */
    protected final boolean isBackingOff(){
        return backingOff;
    }


    /**
     * Increments the failure counter.
     */
    protected final void incrementFailures(){
        failureCount++;
    }


    /**
     * Checks on the flag for last response status.
     * @return true for no errors in response.
     */
    protected final boolean isLastResponseOk(){
        return lastResponseOk;
    }


    /**
     * Checks on the activity of the thread.
     * @return Activity status.
     */
    protected final boolean isActive(){
        return active;
    }


    /**
     * Checks on if the control thread has terminated.
     * @return false if the thread is finished.
     */
    protected final boolean isAlive(){
        return alive;
    }


    /**
     * Marks that if the thread is waiting, it should be woken as soon as possible.
     */
    protected final void wakeNow(){
        nextRunTime=0;
    }


    /**
     * Sets the flag to upload the waypoint list and also clears the sent
     * flags of all waypoints.
     */
    protected final void requestWaypoints(){
        waypointsPending=true;
         
        try{
            for (int i=0; i<TrackStore.waypoints.size(); i++){
                ((Waypoint2)TrackStore.waypoints.elementAt(i)).location.setFlag(4,false);
                ((Waypoint2)TrackStore.waypoints.elementAt(i)).location.setFlag(2,false);
            }
        }
        catch (Exception ex){}
        nextRunTime=0;
    }


    /**
     * Sets the flag to request the route and folder lists.
     */
    protected final void requestRoutes(){
        routesRequested=true;
        nextRunTime=0;

    }


    /**
     * Sets the test request flag.
     */
    protected final void requestTest(){
        testRequested=true;
        nextRunTime=0;

    }


    /**
     * Sets a request fragment to return the given route.
     * @param id Route ID to load.
     * @param urgent true to assign high priority to the request.
     */
    protected final synchronized void setRoute(int id, boolean urgent){
        routeParams="&rte="+id;
        commandCode=(byte)((urgent ? 2 : 1));
        nextRunTime=0;
    }


    /**
     * Creates a statement for the server to compute a route.
     * @param pt1 Location of first waypoint.
     * @param pt2 Location of last waypoint.
     * @param urgent true to assign high priority to the request.
     * @param second Extra route flag sent to the server.
     */
    protected final synchronized void setAutoRoute(GeoPoint pt1, GeoPoint pt2, boolean urgent, boolean second){
        routeParams="&autorte="
                        +(float)pt1.latitude+"%7C"
                        +(float)pt1.longitude+"%7C"
                        +(float)pt2.latitude+"%7C"
                        +(float)pt2.longitude+"%7C"
                        +Settings.routingMethod+"%7C"
                        +(second ? 1 : 0);
        commandCode=(byte)((urgent ? 2 : 1));
        nextRunTime=0;
    }


    /**
     * Checks to see if a route request has been set.
     * @return true if an unsent request is pending.
     */
    protected final boolean hasPendingRequest(){
        if (routeParams==null && commandCode<=0){
            return false;
        }
        return true;
    }


    /**
     * Sets a request fragment for a search.
     * @param query Query string to find.
     */
    protected final void setGeoQuery(String query){
        if (query==null || (query.length()<3)){
            return;
        }

        TrackStore.lastPlaceQuery=query;

        short[] searchAreas={0,5,20,50,100,500,1000};
        geoParams="&getgeo="+urlEncode(xmlEncode(query))
                +"&geobbox="+searchAreas[Settings.searchRadiusIndex]+"%7C"
                +Formatter.formatNumber(JourneyTracker.smoothedPoint.latitude,5)+"%7C"
                +Formatter.formatNumber(JourneyTracker.smoothedPoint.longitude,5);
            
        nextRunTime=0;
    }


    /**
     * Provides information on the network activity.
     * @return Text representation of the network activity log.
     */
    protected final String getStatusLog(){
        return String.valueOf(statusLog);
    }


    /**
     * Provides an empty text.
     * @return Empty string.
     */
    protected static String blankValue(){
        return "";
    }


    /**
     * Main function for threaded class.
     */
    public final void run() {

        HttpConnection hPost=null;
        InputStream responseStream=null;
        OutputStream requestStream=null;

        /* Version and client details are only sent until the first successful request */
        boolean firstRequest=true;
        boolean sentWptOk=true;

        StringBuffer request=new StringBuffer(200);

        Date date=new Date();

        failureCount=0;
        alive=true;

        while(TMJ.running){
            try{
                backingOff=false;
                delayMillis=5000;
                statusLog.setLength(0);
                statusLog.append('A');
                if ((!active && !waypointsPending && !routesRequested && routeParams==null && geoParams==null)
                    || Settings.licenseUser.equals("") || Settings.licenseCode.equals("")){
                    /* Nothing to do. Return for another try later */
                    delayMillis=2000;
                    connected=false;
                    try{
                        statusLog.append('U');
                        if (responseStream != null){
                            responseStream.close();
                        }
                        if (requestStream != null){
                            requestStream.close();
                        }
                        if(hPost != null){
                            hPost.close();
                        }
                        statusLog.append('V');
                    }
                    catch (Exception e){
                        Settings.logError(e.toString(),"WCS2");
                    }
                }
                else{
                    statusLog.append('B');
                    switch (Settings.waypointSymbolSet){
                        case 1:
                            Settings.maxBodySize=1024;
                            Settings.maxUrlLength=512;
                            break;
                        case 2:
                            Settings.maxBodySize=0;
                            Settings.maxUrlLength=1024;
                            break;
                        default:
                            Settings.maxBodySize=2048;
                            Settings.maxUrlLength=512;
                            break;
                    }

                    routeSent=false;
                    Settings.forceRoute=false;

                    /* Ensure all streams and connections are closed */
                    try{
                        if(responseStream!=null){
                            responseStream.close();
                        }
                        responseStream=null;
                    }
                    catch (Exception e){
                        Settings.logError(e.toString(),"WCS1.1");
                        responseStream=null;
                    }
                    finally{
                        responseStream=null;
                    }

                    try{
                        if(requestStream!=null){
                            requestStream.close();
                        }
                        requestStream=null;
                    }
                    catch (Exception e){
                        Settings.logError(e.toString(),"WCS1.2");
                        requestStream=null;
                    }
                    finally{
                        requestStream=null;
                    }

                    try{
                        if(hPost!=null){
                            hPost.close();
                        }
                        hPost=null;
                    }
                    catch (Exception e){
                        Settings.logError(e.toString(),"WCS1.3");
                        hPost=null;
                    }
                    finally{
                        hPost=null;
                    }
                    statusLog.append('C');

                    /* Form data to send: params go into the URL, request holds the data block */
                    request.setLength(0);
                    String params="&un="+Settings.licenseUser+"&pwh="+Settings.hashString(Settings.licenseCode.toUpperCase());
                    if ((!Settings.registered
                                || Settings.licenseExpiry<JourneyCanvas.currentTime+(86400000L*14))
                            && (firstRequest || TrackStore.pendingTrackCount-TrackStore.pendingRouteCount<2)){
                        params+="&regcode="+Settings.deviceId;
                    }
                    if (firstRequest){
                        params+="&version="+Settings.appVersion;
                        params+="&platform="+urlEncode(System.getProperty("microedition.platform"));
                        request.append("&jar="+urlEncode(midlet.getMidlet().getAppProperty("MIDlet-Jar-URL")));
                        request.append("&screen="+JourneyCanvas.screenWidth+"x"+JourneyCanvas.screenHeight);

                        /* Report usage statistics */
                        request.append("&usgdst="+TrackStore.removedDistance);
                        request.append("&usgwpt="+TrackStore.nonDefaultWaypointCount);
                        request.append("&usgtme="+Settings.elapsedMs);
                        request.append("&usgtcv="+Settings.usageCv);
                        request.append("&usgtcr="+Settings.usageCr);
                        request.append("&usgbts="+TrackStore.webBytesSent);
                        request.append("&usgbtr="+TrackStore.webBytesReceived);
                    }

                    /* Test: report on growth of request string */
                    if (testRequested){
                        int bpos=request.length();
                        for (int p=0; p<20; p++){
                            request.append("&posttest[]=ThisIsTestNumber"+p);
                        }
                        request.append("&testsize="+(request.length()-bpos));
                        testRequested=false;
                    }

                    if (waypointsPending){
                        statusLog.append('D');
                        sentWptOk=true;
                        for (int i=0; i<TrackStore.waypoints.size(); i++){
                            if (Settings.maxBodySize>0 && request.length()>Settings.maxBodySize){
                                sentWptOk=false;
                                break;
                            }
                            else if (Settings.maxBodySize==0 && request.length()>Settings.maxUrlLength){
                                sentWptOk=false;
                                break;
                            }

                            Waypoint2 wp=(Waypoint2)TrackStore.waypoints.elementAt(i);

                            /* Only include user waypoints of enabled categories that have not been sent */
                            if (wp.kind<=0
                                    && Settings.waypointLevels[wp.zoom]>0
                                    && !wp.location.hasFlag(4)
                                    && !wp.flagged && wp.kind!=-999999999){
                                request.append("&wpu%5B%5D=W%7C");
                                request.append(wp.kind+"%7C");
                                request.append(wp.iconType+"%7C");
                                request.append(wp.zoom+"%7C");
                                request.append(urlEncode(xmlEncode(wp.label))+"%7C");
                                if (wp.link.endsWith("\u00a0")){
                                    request.append(urlEncode(xmlEncode(wp.link.substring(0,wp.link.length()-1)))+"%7C");
                                }
                                else {
                                    request.append("nc%7C");
                                }
                                request.append(wp.location.latitude+"%7C");
                                request.append(wp.location.longitude+"%7C");
                                request.append(wp.location.altitude+"%7C");
                                request.append(wp.location.time/1000L);
                                wp.location.setFlag(2,true);
                                wp.location.setFlag(4,false);
                            }

                         /* ** End of waypoint loop ** */
                        }

                        if (sentWptOk){
                            /* Update the waypoint settings for push services */
                            for (int i=1; i<Settings.waypointLevels.length; i++){
                                if (Settings.waypointLevels[i]==1){
                                    params+="&wpt%5B"+i+"%5D=y";
                                }
                                else if (Settings.waypointLevels[i]==2){
                                    params+="&wpt%5B"+i+"%5D=1";
                                }
                                else if (Settings.waypointLevels[i]==3){
                                    params+="&wpt%5B"+i+"%5D=5";
                                }
                                else if (Settings.waypointLevels[i]==4){
                                    params+="&wpt%5B"+i+"%5D=10";
                                }
                                else if (Settings.waypointLevels[i]==5){
                                    params+="&wpt%5B"+i+"%5D=25";
                                }
                                else if (Settings.waypointLevels[i]==6){
                                    params+="&wpt%5B"+i+"%5D=50";
                                }
                                else if (Settings.waypointLevels[i]==7){
                                    params+="&wpt%5B"+i+"%5D=100";
                                }
                            }
                        } /* End if sentWptOk */

                        params+="&wptloc="
                            +Formatter.formatNumber(JourneyTracker.smoothedPoint.latitude,5)+"%2C"
                            +Formatter.formatNumber(JourneyTracker.smoothedPoint.longitude,5);
                    }
                    if (routesRequested){
                        statusLog.append('d');
                        params+="&getrtes=y"
                                +"&getfldrs=y";
                    }

                    /* Request maps if enabled */
                    if (Settings.vectorMapsEnabled && Settings.mapsAvailable && Settings.mapMode==0){
                        params+="&maps=y";
                    }

                    if (sendFullUsers){
                        params+="&users=y";
                    }
                    else{
                        params+="&users=600";
                    }

                    synchronized (this){
                        if (routeParams!=null && routeParams.length()>3){
                            params+=routeParams;
                            commandCode+=10;
                            routeParams=null;
                        }
                    }

                    /* Request search results */
                    if (geoParams!=null){
                        TrackStore.clearSearchResults();
                        params+=geoParams;
                    }

                    /* Whether all pending locations fit into the request */
                    boolean sentLocOk=true;

                    /* Send all available point data */
                    if (active && !Settings.locationsPaused){
                        statusLog.append('E');

                        /* Start from the last confirmed track point unless a full resync is needed */
                        int locIdLimit=0;

                        if (!Settings.fullResync){
                            locIdLimit=Math.max(TrackStore.lastFlaggedIndex-1,0);

                            if (TrackStore.lastFlaggedIndex==0){
                                /* No track points have been confirmed, so mark the list as new */
                                request.append("&new=y");
                            }
                        }

                        if (Settings.uploadTrack){
                            for (int p=locIdLimit; p<TrackStore.trackPoints.size(); p++){
                                if (Settings.maxBodySize>0 && request.length()>Settings.maxBodySize){
                                    sentLocOk=false;
                                    break;
                                }
                                else if (Settings.maxBodySize==0 && request.length()>Settings.maxUrlLength){
                                    sentLocOk=false;
                                    break;
                                }

                                GeoPoint pt=(GeoPoint)TrackStore.trackPoints.elementAt(p);
                                if (pt.hasFlag(4)){
                                    continue;
                                }

                                pt.setFlag(2,true);

                                request.append("&loc%5B%5D=");
                                request.append(Formatter.formatNumber(pt.latitude,6)+"%2C");
                                request.append(Formatter.formatNumber(pt.longitude,6)+"%2C");
                                request.append(Formatter.formatNumber(pt.altitude,2)+"%2C");
                                date.setTime(pt.time);
                                request.append(Formatter.formatDate(date,5,false)+"%2C");
                                request.append(Formatter.formatDate(date,6,false));
                                if (pt.hasFlag(8)){
                                    request.append("%2C1");
                                }
                            }
                        } /* End if locations are enabled */

                        /* Live location */
                        if (Settings.sendLiveLocation
                                && (BluetoothGpsReader.fixValid || sentLocOk)
                                && !Settings.liveLocationPaused){
                            statusLog.append('F');
                            GeoPoint livePoint=JourneyTracker.smoothedPoint;
                            params+="&liveloc=";
                            params+=Formatter.formatNumber(livePoint.latitude,6)+"%2C";
                            params+=Formatter.formatNumber(livePoint.longitude,6)+"%2C";
                            params+=Formatter.formatNumber(livePoint.altitude,2)+"%2C";
                            date.setTime(livePoint.time);
                            params+=Formatter.formatDate(date,5,false)+"%2C";
                            params+=Formatter.formatDate(date,6,false)+"%2C";
                            params+="0%2C";
                            params+=Formatter.formatNumber(TrackStore.smoothedSpeed,3)+"%2C";
                            params+=Formatter.formatNumber(TrackStore.headingDegrees,2);
                        }
                    } /* End if tracking and breadcrumbs */

                    if (request.length()>Settings.maxUrlLength && Settings.maxBodySize>0){
                        statusLog.append('G');
                        /* Send data as a POST */
                        String postData=request.toString().substring(1)+"\r\n";
                        byte[] postBuffer=postData.getBytes();

                        if (postBuffer.length!=postData.length()){
                            Settings.logMessage("WBL-PossibleError003");
                        }
                        TrackStore.pendingTrackCount++;
                        hPost = (HttpConnection)Connector.open(secureServerUrl+"?"+params.substring(1)+"&ps="+postBuffer.length+"");
                        statusLog.append('H');
                        hPost.setRequestMethod("POST");
                        if (Settings.waypointSymbolSet==0){
                            hPost.setRequestProperty("Accept", "text/html, text/plain, text/xml, application/tmj");
                            hPost.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                            hPost.setRequestProperty("Content-Length", Integer.toString(postBuffer.length));
                            hPost.setRequestProperty("Content-Language", "en-US");
                            hPost.setRequestProperty("User-Agent", "TMJ-Mobile/"+Settings.appVersion);
                            hPost.setRequestProperty("Connection","close");
                        }
                        else{
                            hPost.setRequestProperty("Accept", "multipart/mixed, application/vnd.wap.multipart.mixed, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/vnd.wap.wml, */*");
                            hPost.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        }
                        requestStream = hPost.openOutputStream();
                        statusLog.append('I');

                        requestStream.write(postBuffer);

                        /* Add estimate to usage monitor */
                        TrackStore.webBytesSentTally+=params.length()+postBuffer.length+70;
                        TrackStore.webBytesSent+=params.length()+postBuffer.length+70;

                        statusLog.append('J');
                        requestStream.flush();
                    }
                    else{
                        /* Data is in URL - send as GET */
                        statusLog.append('K');
                        String dataBlock=request.toString();
                        String query=params+dataBlock;
                        TrackStore.pendingTrackCount++;
                        hPost = (HttpConnection)Connector.open(secureServerUrl+"?"+query.substring(1)+"");
                        TrackStore.webBytesSentTally+=query.length();
                        TrackStore.webBytesSent+=query.length();
                    } /* End send as GET */


                    statusLog.append('L');
                    notifyPending=false;
                    if (hPost.getResponseCode() == HttpConnection.HTTP_OK){
                        failureCount=0;
                        connected=true;
                        Settings.lastConnectedFrame=JourneyCanvas.frameCounter2;
                        statusLog.append('M');
                        long len = ((ContentConnection)hPost).getLength();
                        responseStream = ((InputConnection)hPost).openInputStream();

                        StreamBuffer response=null;

                        if (len<0){
                            response=new StreamBuffer(4096,2048);
                        }
                        else{
                            response=new StreamBuffer((int)len,1024);
                        }
                        statusLog.append('N');
                        int rlen=0;

                        while ((rlen=response.read(responseStream))>-1){
                            TrackStore.webBytesReceivedTally+=rlen;
                            TrackStore.webBytesReceived+=rlen;
                            try{
                                Thread.yield();
                            }
                            catch (Exception e){}
                        }
                        statusLog.append('O');
                        responseStream.close();
                        TrackStore.webReplyCount++;

                        /* Clear previous markers and annotations when reloading routes */
                        if (routesRequested){
                            TrackStore.markers.removeAllElements();
                            TrackStore.annotations.removeAllElements();
                        }

                        /* Parse response data and handle relevant server messages */
                        statusLog.append('P');
                        try{
                            byte[] vBuffer=response.getData();
                            int vSize=response.size();
                            String message=new String(vBuffer,0,vSize,"utf-8");
                            DelimitedReader messages=new DelimitedReader(message,String.valueOf('\n'));
                            response.reset();
                            while (messages.hasMore()){
                                handleMessage(messages.nextToken());
                            }

                            statusLog.append('Q');
                        }
                        catch (Exception e){
                            Settings.logError(e.toString(),"WRP");
                        }


                        /* Mark sent points as confirmed */
                        if (lastResponseOk){
                            firstRequest=false;
                            for (int p=0; p<TrackStore.trackPointCount; p++){
                                GeoPoint pt=(GeoPoint)TrackStore.trackPoints.elementAt(p);
                                if (pt.hasFlag(2)){
                                    /* Mark point as sent */
                                    pt.setFlag(4,true);
                                    pt.setFlag(2,false);
                                    /* Update marker for highest known sent track point */
                                    if (p>TrackStore.lastFlaggedIndex){
                                        TrackStore.lastFlaggedIndex=p;
                                    }
                                }
                            }
                            statusLog.append('R');

                            /* Erase synchronised waypoints */
                            if (waypointsPending){
                                if (sentWptOk){
                                    waypointsPending=false;
                                    for (int i=0; i<TrackStore.waypoints.size(); i++){
                                        Waypoint2 wp=(Waypoint2)TrackStore.waypoints.elementAt(i);
                                        if (wp.kind<=0 && Settings.waypointLevels[wp.zoom]>0){
                                            TrackStore.waypoints.removeElement(wp);
                                            i--;
                                        }
                                        /* Drop distant waypoints of categories with a distance limit */
                                        else if (Settings.removeDistantWaypoints && !wp.flagged
                                                && pruneDistancesKm[Settings.waypointLevels[wp.zoom]]>0){
                                            wp.initCoords();
                                            if (wp.mapY>pruneDistancesKm[Settings.waypointLevels[wp.zoom]]*1000){
                                                /* Drop distant waypoint */
                                                TrackStore.waypoints.removeElement(wp);
                                                i--;
                                            }
                                        }
                                        wp.location.setFlag(2,false);
                                        wp.location.setFlag(4,true);
                                    }

                                    if (notifyPending){
                                        new ActionThread(midlet, (short)7);
                                    }

                                    /* Refresh waypoint lists */
                                    TrackStore.waypoints.trimToSize();
                                    TrackStore.rebuildDisplayWaypoints();
                                    TrackStore.rebuildCategoryList();
                                    TrackStore.recountCategories();
                                }
                                else{
                                    /* Waypoint list was too large, so only mark the
                                     * waypoints that were sent as confirmed */
                                    for (int i=0; i<TrackStore.waypoints.size(); i++){
                                        Waypoint2 wp=(Waypoint2)TrackStore.waypoints.elementAt(i);
                                        if (wp.location.hasFlag(2)){
                                            wp.location.setFlag(2,false);
                                            wp.location.setFlag(4,true);
                                        }
                                    }
                                } /* End clear sent wayponts etc */
                            } /* End if waypoints pending */
                            statusLog.append('S');

                            /* Requested a new set of routes? */
                            if (routesRequested){
                                Settings.saveWebRoutes();
                            }

                            /* Requested a recalculation? */
                            if (commandCode>20){
                                TrackStore.recalculateRoute();
                                /* Set up the destination point */
                                if (TrackStore.routeState==1){
                                    ((MapPoint)TrackStore.routePoints.lastElement()).label="Destination";
                                    ((MapPoint)TrackStore.routePoints.lastElement()).mode=0;
                                    ((MapPoint)TrackStore.routePoints.lastElement()).state=1;
                                }
                                if (commandCode==22){
                                    TrackStore.advanceToNearestRoutePoint();
                                }
                                commandCode=0;
                            }
                            else if (routeParams==null){
                                commandCode=0;
                            }

                            if (geoParams != null){
                                if (TrackStore.searchResults.size()>0){
                                    /* Switch to display list */
                                    JourneyCanvas.activeListIndex=9;
                                    TrackStore.refreshCategory(9);
                                    midlet.setMode((byte)1);
                                }
                                geoParams=null;
                            }

                            routesRequested=false;
                            sendFullUsers=false;
                        }

                    }
                    else {
                        /* Server returned an HTTP error */
                        TrackStore.webStatus=hPost.getResponseCode()+": "+hPost.getResponseMessage();
                        connected=false;
                        TrackStore.pendingRouteCount++;
                        failureCount++;
                        if (hPost.getResponseCode()==501){
                            /* Switch to the next connection method */
                            handleMessage("C|1");
                        }

                        /* Add error to log file */
                        Settings.logError(hPost.getResponseCode()+" - "+hPost.getResponseMessage(),"WFLD");
                    }
                    statusLog.append('T');

                    if (active){
                        if (sentLocOk && sentWptOk){
                            /* Check whether recent waypoint contact has been made */
                            if (Settings.autoAdjustInterval
                                    && (Settings.forceRoute
                                    || (TrackStore.activeWaypoint!=null
                                        && TrackStore.activeWaypoint.flagged
                                        && !(TrackStore.activeWaypoint.mapY>500.0F)
                                        && TrackStore.activeWaypoint.location.time
                                            >=JourneyCanvas.currentTime-120000L))){
                                /* Checking of waypoint status is about 4x as frequent as main
                                 * update rates, however don't do this more frequently than every
                                 * four seconds */
                                delayMillis=Math.max(4000,Settings.updateInterval*250);
                            }
                            else{
                                delayMillis=Settings.updateInterval*1000;
                            }
                        }
                        else{
                            /* More data is pending, so send again soon */
                            delayMillis=100;
                        }
                    }
                }

            } /* catch transfer errors to avoid thread termination */
            catch(SecurityException ex){
                Settings.logMessage("Web Operations Cancelled by User.");
                deactivate();
            }
            catch(Exception e){
                failureCount++;
                TrackStore.webStatus=e.toString();
                statusLog.append('Z');
                Settings.logError(e.toString(),"W");
                TrackStore.pendingRouteCount++;
            }

            if (delayMillis>90000){
                /* Ensure all streams and connections are closed, ignoring all errors */
                try{
                    if(responseStream!=null){
                    responseStream.close();
                    }
                    responseStream=null;
                }
                catch (Exception e){
                    responseStream=null;
                }

                try{
                    if(requestStream!=null){
                        requestStream.close();
                    }
                    requestStream=null;
                }
                catch (Exception e){
                    requestStream=null;
                }

                try{
                    if(hPost!=null){
                        hPost.close();
                    }
                    hPost=null;
                }
                catch (Exception e){
                    hPost=null;
                }
            }

            /* Adjust for failures */
            if (failureCount>4){
                /* Backoff */
                failureCount=0;
                delayMillis=60000;
                backingOff=true;
                statusLog.append('u');
                /* Ensure all streams and connections are closed, ignoring all errors */
                try{
                    if(responseStream!=null){
                   responseStream.close();
                    }
                }
                catch (Exception e){
                }

                try{
                    if(requestStream!=null){
                    requestStream.close();
                    }
                }
                catch (Exception e){
                }

                 try{
                    if(hPost!=null){
                   hPost.close();
                    }
                }
                catch (Exception e){
                }
                statusLog.append('v');
            }

            /* Block until next update or keepalive */
            statusLog.append('W');
            nextRunTime=JourneyCanvas.currentTime+delayMillis;
             while (nextRunTime>=JourneyCanvas.currentTime){
                try{
                    Thread.sleep(950);
                }
                catch (Exception e){};
                if (Settings.sendOnNewPointOnly
                        && active
                        && connected
                        && (TrackStore.trackPointCount==0
                            || TrackStore.lastFlaggedIndex==TrackStore.trackPointCount-1)
                        && nextRunTime>0){
                    nextRunTime=JourneyCanvas.currentTime+delayMillis;
                }
            }

        } /* Run until midlet is to terminate */

        /* Ensure all streams and connections are closed, ignoring all errors */
        try{
            if(responseStream!=null){
                responseStream.close();
            }
        }
        catch (Exception e){
            Settings.logError(e.toString(),"WCS4");
        }

        try{
            if(requestStream!=null){
                requestStream.close();
            }
        }
        catch (Exception e){
            Settings.logError(e.toString(),"WCS4");
        }

         try{
            if(hPost!=null){
                hPost.close();
            }
        }
        catch (Exception e){
            Settings.logError(e.toString(),"WCS4");
        }
        alive=false;
    }


    /**
     * Handles a server message.
     * @param message Delimited string with a control code and parameters.
     */
    private void handleMessage(String message){
        try{
            DelimitedReader sm=new DelimitedReader(message,"|");
            String code=sm.getToken(0).trim();
            if (code.equals("W")){
                /* W = Waypoint */
                Waypoint2 wp=new Waypoint2(replaceBreaks(sm.getToken(4)),replaceBreaks(sm.getToken(5)),false,
                        Integer.parseInt(sm.getToken(1)),
                        Double.parseDouble(sm.getToken(6)),
                        Double.parseDouble(sm.getToken(7)),
                        Double.parseDouble(sm.getToken(8)),
                        Integer.parseInt(sm.getToken(2)),
                        Integer.parseInt(sm.getToken(3)));
                wp.location.time=Integer.parseInt(sm.getToken(9))*1000L;
                TrackStore.addWaypoint(wp,false,true);

                /* Set flag to alert user about received waypoints */
                notifyPending=true;
            }
            else if (code.equals("L")){
                /* L = Tracker */
                if (sm.getToken(7).equals("")){
                    locationInterval=120;
                }
                else{
                    locationInterval=Integer.parseInt(sm.getToken(7));
                }

                Waypoint2 wp=new Waypoint2(replaceBreaks(sm.getToken(2)),replaceBreaks(sm.getToken(3)),true,
                        Integer.parseInt(sm.getToken(1)),
                        Double.parseDouble(sm.getToken(4)),
                        Double.parseDouble(sm.getToken(5)),
                        Double.parseDouble(sm.getToken(6)),
                        locationInterval,0);
                if (!sm.getToken(8).equals("") && !sm.getToken(9).equals("")){
                    wp.location.time=Settings.parseDateTime(sm.getToken(8),sm.getToken(9));
                }
                wp.initCoords();
                TrackStore.addWaypoint(wp,false,true);
            }
            else if (code.equals("E")){
                /* E = Search Result */
                TrackStore.searchResults.addElement(new Waypoint2(
                    replaceBreaks(sm.getToken(4)),replaceBreaks(sm.getToken(5)),false,0,
                        Double.parseDouble(sm.getToken(6)),
                        Double.parseDouble(sm.getToken(7)),
                        Double.parseDouble(sm.getToken(8)),
                        Integer.parseInt(sm.getToken(2)),9));
            }
            else if (code.equals("P")){
                /* P = Route segment */
                if (commandCode<20){
                    /* Clear the old route on the first segment received */
                    TrackStore.clearRoute();
                    commandCode+=10;
                }

                MapPoint pt=new MapPoint(Double.parseDouble(sm.getToken(2)),
                        Double.parseDouble(sm.getToken(3)),
                        Double.parseDouble(sm.getToken(4))
                        );
                if (!sm.getToken(5).equals("0") && sm.getToken(5).length()>0){
                    pt.visible=true;
                }
                pt.state=Byte.parseByte(sm.getToken(6));
                if (sm.getToken(7)!=null){
                    pt.label=replaceBreaks(sm.getToken(7));
                    TrackStore.routeState=1;
                }
                if (sm.getToken(8)!=null){
                    pt.mode=(byte)(Double.parseDouble(sm.getToken(8))/2);
                }
                TrackStore.insertRoutePoint(pt,-1,false);
            }
            else if (code.equals("R")){
                /* R = result status */
                TrackStore.webStatus =sm.getToken(1);
                lastResponseOk=!TrackStore.webStatus.toUpperCase().startsWith("ERROR");
                if (sm.countTokens()>2){
                    /* Display the attached message */
                    Settings.logMessage(sm.getToken(2));
                }
            }
            else if (code.equals("D")){
                /* D = destination */
                IdSequence dest=new IdSequence(sm.getToken(2).trim(),Integer.parseInt(sm.getToken(1)));
                TrackStore.addMarker(dest,true);
            }
            else if (code.equals("F")){
                /* F = annotation */
                Waypoint annot=new Waypoint(
                        sm.getToken(3).trim(),
                        Integer.parseInt(sm.getToken(1)),
                        Integer.parseInt(sm.getToken(2)));
                TrackStore.addAnnotation(annot,true);
            }
            else if (code.equals("M")){
                /* M = message */
                /* Message format: M|Title|Content|PauseMode */
                Settings.logMessage(sm.getToken(2));
                if (sm.getToken(3)==null){
                    /* Default to pause mode 1 */
                    JourneyCanvas.setAlertContent(sm.getToken(1),sm.getToken(2),(byte)1,0);
                }
                else{
                    JourneyCanvas.setAlertContent(sm.getToken(1),sm.getToken(2),sm.getToken(3).equals("1") ? (byte)2 : (byte)1,0);
                }
            }
            else if (code.equals("G")){
                /* Group names */
                for (int i=1; i<=8; i++){
                    if (sm.getToken(i)==null){
                        Settings.groupNames[i]="Group "+i;
                    }
                    else{
                        Settings.groupNames[i]=sm.getToken(i);
                    }
                }
            }
            else if (code.equals("T")){
                /* T = set custom label */
                int lIndex=Integer.parseInt(sm.getToken(1));
                if (lIndex<Settings.sectionDefs.length){
                    Settings.sectionDefs[lIndex]=sm.getToken(2);
                    JourneyCanvas.buildSlideList();
                }
            }
            else if (code.equals("V")){
                /* User/access flags */
                Settings.mapMode=(byte)Integer.parseInt(sm.getToken(1));
                Settings.deviceName=sm.getToken(2).trim();
                if (sm.countTokens()>4){
                    Settings.deviceNote=sm.getToken(4).trim();
                }

                Tile.clearStale();
                MapTile.removeFailedTiles();
            }
            else if (code.equals("C")){
                /* HTTP Error */
                if (sm.getToken(1)!=null){
                    if (sm.getToken(1).equals("1")){
                        /* cycle through HTTP methods to try and find
                            * one that works */
                        Settings.waypointSymbolSet=(byte)((Settings.waypointSymbolSet+1) % 3);
                        Settings.logMessage("HTTP Error - switching to method "+(Settings.waypointSymbolSet+1));
                        /* The third method sends all data in the URL */
                        if (Settings.waypointSymbolSet>1){
                            Settings.maxBodySize=0;
                            Settings.maxUrlLength=1024;
                        }
                    }
                    else if (sm.getToken(1).equals("2")){
                        commandCode=0;
                        routeParams=null;
                    }
                    else if (sm.getToken(1).equals("3")){
                        Settings.forceRoute=true;
                    }
                    else if (sm.getToken(1).equals("4")){
                        Settings.errorNote=sm.getToken(2);
                    }
                    else if (sm.getToken(1).equals("5")){
                        if (sm.getToken(2)!=null && sm.getToken(2).length()>1){
                            Settings.licenseEmail=sm.getToken(2);
                        }
                        if (sm.getToken(3)!=null && sm.getToken(3).length()>1){
                            Settings.licenseUser=sm.getToken(3);
                        }
                        if (sm.getToken(4)!=null && sm.getToken(4).length()>1){
                            Settings.licenseCode=(replaceBreaks(sm.getToken(4)));
                        }
                        String devNote=sm.getToken(5)==null ? null : replaceBreaks(sm.getToken(5));
                        String devNoteAlert="";
                        if (devNote==null){
                            devNoteAlert="";
                        }
                        else{
                            devNoteAlert="\nDevice: "+devNote;
                        }
                        JourneyCanvas.setAlertContent("Login Success!",
                            "Device details set:\n\n"
                            +"Username: "+Settings.licenseEmail
                            +devNoteAlert
                            +"\nDevice Code: "+Settings.licenseUser
                            +"\n\n"
                            +"Settings Stored.\n"
                            +"Use Menu/Web/Enable Upload to activate online functions.",
                             (byte)1,0);
                        /* Save settings */
                        Settings.saveOptions((OutputStream)null);
                    }
                }
            }
            else if (code.equals("U")){
                /* Upload-enabled flag */
                if (sm.getToken(1)!=null){
                    if (sm.getToken(1).equals("1") && sm.getToken(2)!=null){
                        Settings.licenseHash=sm.getToken(2);
                        Settings.checkRegistration(Settings.registered ? (JourneyCanvas)null : midlet,false);
                    }
                    else if (sm.getToken(1).equals("0")){
                        Settings.registered=false;
                        Settings.licenseHash=null;
                        Settings.uploadDisabled=true;
                    }
                }
            }
            else if (code.equals("X")){
                /* Last known location */
                if (!BluetoothGpsReader.fixValid
                        && !BluetoothGpsReader.sentenceReceived
                        && Settings.cellIdLocation){
                    try{
                        GeoPoint lkl=new GeoPoint(Double.parseDouble(sm.getToken(1)),
                                Double.parseDouble(sm.getToken(2)),
                                Double.parseDouble(sm.getToken(3))
                                );

                        double locationDistance=GeoPoint.greatCircleDistance(JourneyTracker.currentPoint,lkl);
                        if (BluetoothGpsReader.connectionType!=4
                                && !(locationDistance>Double.parseDouble(sm.getToken(4)))){
                            Settings.logMessage("CellID Location Ignored "+Formatter.formatPoint(lkl,3)+" Dist: "+Formatter.formatDistance(locationDistance));
                        }
                        else{
                            Settings.logMessage("Location Updated from CellID "+Formatter.formatPoint(lkl,3));
                            BluetoothGpsReader.latitude=lkl.latitude;
                            BluetoothGpsReader.longitude=lkl.longitude;
                            BluetoothGpsReader.altitude=lkl.altitude;
                            BluetoothGpsReader.lastDataTime.setTime(System.currentTimeMillis());
                            BluetoothGpsReader.connectionType=4;
                            JourneyTracker.currentPoint.latitude=BluetoothGpsReader.latitude;
                            JourneyTracker.currentPoint.longitude=BluetoothGpsReader.longitude;
                            JourneyTracker.currentPoint.altitude=(float)BluetoothGpsReader.altitude;
                            JourneyTracker.currentPoint.time=System.currentTimeMillis();
                            JourneyTracker.currentPoint.updateEcef();
                            GeoPoint.copyInto(JourneyTracker.currentPoint,JourneyTracker.smoothedPoint);
                        }
                    }
                    catch (Exception e){
                        Settings.logError(e.toString(),"CELLID");
                    }
                }
            }

        }
        catch (Exception e){
            Settings.logError(e.toString(),"WPL");
        }
    }


    /**
     * Converts a string into form that can be used as a URL parameter.
     * @param text Text to encode.
     * @return Encoded string.
     */
    protected static String urlEncode(String text){
        if (text==null){
            return "";
        }

        /* Characters to include as % data - all characters not listed below */
        int c;
        StringBuffer output=new StringBuffer(text.length());
        for (int i=0; i<text.length(); i++){
            c=text.charAt(i);
            if ((c>='0' && c<='9')
                || (c>='A' && c<='Z')
                || (c>='a' && c<='z')){
                /* Alphanumeric: pass through */
                output.append((char)c);
            }
            /* Characters beyond Latin-1 are sent as an encoded
             * HTML character reference */
            else if (c>=256){
                output.append("%26%23"+c+"%3b");
            }
            else{
                /* Output as a single percent-encoded byte */
                output.append("%");
                if (c<=15){
                    output.append("0");
                }
                output.append(Integer.toHexString(c));
            }
        }

        return output.toString();
    }


    /**
     * Converts special XML characters into form that can be passed
     * and shown in XML.
     * @param text Text to encode.
     * @return Encoded string.
     */
    private static String xmlEncode(String text){
        if (text==null){
            return "";
        }

        /* Characters to include as &#...; data - all characters not listed below */
        char c;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
          c = text.charAt(i);
            if (c < 128) {
              sb.append(c);
            }
            else {
              sb.append("&#"+(int)c+";");
            }
        }
        return sb.toString();
    }


    /**
     * Replaces all &lt;br/&gt; tags in a string with line breaks.
     * @param text The data string.
     * @return The processed string.
     */
    protected static String replaceBreaks(String text){
        final String BREAK_TAG="<br/>";
        final String LINE_BREAK="\n";

        int i=text.indexOf(BREAK_TAG);
        if (i<0){
            /* No tags found */
            return text;
        }

        /* Copy string into StringBuffer, one segment at a time */
        StringBuffer buffer=new StringBuffer(text.length());
        int h=0;

        do {
            buffer.append(text.substring(h,i));
            buffer.append(LINE_BREAK);
            h=i+BREAK_TAG.length();
            i=text.indexOf(BREAK_TAG,h);
        } while (i>0);

        if (h<text.length()){
            buffer.append(text.substring(h));
        }

        return buffer.toString();
    }

}
