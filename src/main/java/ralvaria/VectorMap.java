/*
 * Keeps the list of MapItem entries and which one is selected, and turns geographic rectangles
 * into map or tile indices for display code. When a map file set is loaded (mapsLoaded), indices
 * are tiles of the current map read through a MapFileReader; otherwise they are positions in the
 * maps list. Display code calls getCachedImage, which returns a cached Image or queues the index,
 * and the thread started by the constructor drains that queue into the least recently used cache
 * slot. Cache, queue and selection state are static and shared by callers and the loader thread;
 * loadMaps rebuilds all of it from AppState.mapFileName.
 */
package ralvaria;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class VectorMap implements Runnable {
    /**
     * Grows in steps of 50; indexed by currentIndex when a file set is loaded, otherwise by the
     * indices that findMapIndex and getMapIndices return.
     */
    public static Vector maps=new Vector(50,50); // Store maps currently assigned.
    private static Image[] cachedImages=null; // Cached TileImages
    private static int[] cacheIds;  // Ids of images in cache
    private static int[] queue;     // Queue of images to be loaded
    private static int[] cacheAge;  // Use counter value at last access of each cache slot
    /**
     * Replaced by AppState.mapCacheSize on every resetCache.
     */
    private static int cacheSize=5;
    /**
     * Stamp copied into cacheAge on each cache hit or load, so the slot with the smallest stamp is
     * the one evicted next.
     */
    private static int useCounter=0;
    /**
     * Count of valid entries at the front of queue; getCachedImage never lets it pass 10.
     */
    private static int queueSize=0;
    private static int currentIndex=-1; // index of currently selected MapItem
    private Thread loaderThread;        // Thread for loading tile images.
    private static boolean mapsLoaded=false;
    /**
     * Cleared by stop, which ends the run loop after its current pass.
     */
    private boolean running=true;
    private static MapFileReader mapLoader;
    /**
     * Set only when loadMaps gets a successful MapFileReader.loadMap; while false, the lookup
     * methods return their disabled defaults.
     */
    private static boolean enabled=false;
    
    /**
     * Only drops the Image references so the garbage collector can reclaim them; the arrays
     * themselves stay in place.
     */
    protected static void clearImages() {
        if (cachedImages!=null) {
            for (int caz=0; caz<cachedImages.length; caz++) {
                cachedImages[caz]=null;
            }
            System.gc();
        }
    }
    
    /**
     * Called on every map change: it drops all cached images and every pending request, so tiles
     * of the previous map are never shown or loaded for the new one.
     */
    private static void resetCache() {
        clearImages();
        cacheSize=AppState.mapCacheSize;
        cachedImages=new Image[cacheSize];
        cacheIds=new int[cacheSize];
        cacheAge=new int[cacheSize];
        for (int mark=0; mark<cacheSize; mark++) {
            cachedImages[mark]=null;
            cacheIds[mark]=-1;
        }
        queue=new int[10];
        queueSize=0;
        for (int mark=0; mark<queue.length; mark++) queue[mark]=-1;
    }
    
    /**
     * Every construction resets the shared static cache and starts a further loader thread.
     */
    public VectorMap() {
        resetCache();
        // Start thread to load tile images
        loaderThread=new Thread(this,"TMJMp");
        loaderThread.start();
    }
    
    // Cycle to another map, as indicated by direction
    protected static void cycleMap(int direction,double longi,double lat,boolean forLocation) {
        if (mapsLoaded&&maps.size()>1) {
            int index;
            for (int caz=0; caz<maps.size(); caz++) {
                // Visits every other map in direction order and the current map last; e.g. 4 maps,
                // currentIndex 1, direction -1 gives (1+8-1)%4=0, then 7%4=3, then 2, then 5%4=1.
                index=(currentIndex+2*maps.size()+direction*(caz+1))%maps.size(); // add twice the size to ensure positive result
                MapItem mi=(MapItem)maps.elementAt(index);
                // Bounds are inclusive and both coordinates must lie inside the map.
                if (mi.minX<=longi&&mi.minY<=lat&&mi.maxX>=longi&&mi.maxY>=lat) {
                    currentIndex=index;
                    AppState.logMessage("Map: "+mi.name);
                    resetCache();
                    return;
                }
            }
            // No matching map found, so just do simple cycle.
            currentIndex=(currentIndex+maps.size()+direction)%maps.size(); // add size to ensure algorithm, despite direction, always gives positive results
            AppState.logMessage("Map: "+((MapItem)maps.elementAt(currentIndex)).name);
            resetCache();
        }
    }
    
    // Select explicitly a particular map file.
    protected static void selectMap(int num) {
        // Requests made before a file set is loaded, or out of range, are ignored.
        if (mapsLoaded&&num>=0&&num<maps.size()) {
            currentIndex=num;
            AppState.logMessage("Map: "+((MapItem)maps.elementAt(currentIndex)).name);
            resetCache();
        }
    }

    protected static MapItem getCurrentMap() {
        if (mapsLoaded) return ((MapItem)maps.elementAt(currentIndex));
        else return null;
    }
    
    /**
     * Reports true in offline mode or when no file set is loaded, so callers only filter positions
     * while a set is active.
     */
    protected static boolean isInCurrentMap(double longi,double lat) {
        if (AppState.offlineMode!=0) return true;
        if (mapsLoaded) {
            MapItem m=(MapItem)maps.elementAt(currentIndex);
            if (m.minX<=longi&&m.maxX>=longi&&m.minY<=lat&&m.maxY>=lat) return true;
            else return false;
        } else return true;
    }

    protected static boolean hasMaps() {
        return mapsLoaded;
    }
    
    protected final void stop() {
        running=false;
    }
    
    protected static boolean isEnabled() {
        return enabled;
    }
    
    protected static void addMap(MapItem map) {
        maps.addElement(map);
    }
    
    // Get the index of the map best covering a rectangular area.
    protected static int findMapIndex(double left,double right,double top,double bottom,int defaultIndex) {
        MapItem map;
        int best=-1;
        int score,caz;
        if (!enabled) return -1;
        if (mapsLoaded) return ((MapItem)maps.elementAt(currentIndex)).indexAt((left+right)/2,(top+bottom)/2);
        if (defaultIndex>=0) {
            map = (MapItem)maps.elementAt(defaultIndex);
            score=overlapScore(left,right,top,bottom,map);
            if (score==100) return defaultIndex;
        }
        score=0;
        for (caz=0; caz<maps.size(); caz++) {
            map = (MapItem)maps.elementAt(caz);
            int sc1=overlapScore(left,right,top,bottom,map);
            if (sc1==100) return caz;
            if (sc1>score) {
                score=sc1; best=caz;
            }
        }
        return best;
    }
    
    /**
     * Slots hold the map or tile under the corners right-top, right-bottom, left-top and
     * left-bottom; top is the smaller Y value, as overlapScore's tests show.
     */
    protected static int[] getMapIndices(double left,double right,double top,double bottom) {
        MapItem map;
        int caz;
        int[] index={-1,-1,-1,-1};
        if (!enabled) return index;
        if (mapsLoaded) {
            map=(MapItem)maps.elementAt(currentIndex);
            index[0] = map.indexAt(right,top);
            index[1] = map.indexAt(right,bottom);
            index[2] = map.indexAt(left,top);
            index[3] = map.indexAt(left,bottom);
        } else {
            // Without a file set, each corner takes the first map in list order that contains it.
            for (caz=0; caz<maps.size(); caz++) {
                map = (MapItem)maps.elementAt(caz);
                if (index[0]==-1&&top>=map.minY&&top<=map.maxY&&right>=map.minX&&right<=map.maxX) index[0]=caz;
                if (index[1]==-1&&bottom>=map.minY&&bottom<=map.maxY&&right>=map.minX&&right<=map.maxX) index[1]=caz;
                if (index[2]==-1&&top>=map.minY&&top<=map.maxY&&left>=map.minX&&left<=map.maxX) index[2]=caz;
                if (index[3]==-1&&bottom>=map.minY&&bottom<=map.maxY&&left>=map.minX&&left<=map.maxX) index[3]=caz;
            }
        }
        // Eliminate duplicates
        if (index[0]==index[1]) index[1]=-1;
        if (index[0]==index[2]) index[2]=-1;
        if (index[0]==index[3]) index[3]=-1;
        if (index[1]==index[2]) index[2]=-1;
        if (index[1]==index[3]) index[3]=-1;
        if (index[2]==index[3]) index[3]=-1;
        return index;
    }
    
    /**
     * Returns 100 for full containment, 0 when disjoint, else the percentage of the rectangle's
     * area the map covers, truncated.
     */
    private static int overlapScore(double left,double right,double top,double bottom,MapItem map) {
        if (map.minX<=left&&map.maxX>=right&&map.minY<=top&&map.maxY>=bottom) return 100;
        else if (map.minX>right||map.maxX<left||map.minY>bottom||map.maxY<top) return 0;
        else {
            // Partial overlap, score by size of the overlapping area
            double score=0;
            // Each factor is the overlap length on one axis; e.g. rectangle X 0..10, Y 0..10 and
            // map X 5..20, Y -5..20 give X 20-0-10-5=5 and Y 25-10-5=10, so 100*5*10/100=50.
            score+=100*((Math.max(map.maxY,bottom)-Math.min(map.minY,top)-Math.abs(map.maxY-bottom)-Math.abs(map.minY-top))
                *(Math.max(map.maxX,right)-Math.min(map.minX,left)-Math.abs(map.maxX-right)-Math.abs(map.minX-left)))
                /((right-left)*(bottom-top));
            return (int)score;
        }
    }
    
    protected static byte getTileFlag(int index) {
        if (!enabled) return 3;
        else if (!mapsLoaded) return 0;
        else return mapLoader.getTileState(index+((MapItem)maps.elementAt(currentIndex)).tileBase);
    }
    
    protected static int getTileValue(int index) {
        if (enabled&&mapsLoaded) return mapLoader.getTileLength(index+((MapItem)maps.elementAt(currentIndex)).tileBase);
        else return AppState.colorOf(13);
    }

    /**
     * A hit refreshes the slot's age. A miss returns null and queues the index unless it is
     * already queued or 10 requests are pending; in that case the request is dropped, and the
     * caller must ask again to get the tile loaded. Index -1 matches an empty slot and returns
     * null without being queued.
     */
    protected static Image getCachedImage(int index) {
        int caz;
        if (!enabled) return null;
        for (caz=0; caz<cacheSize; caz++) {
            if (cacheIds[caz]==index) {
                cacheAge[caz]=useCounter; useCounter++;
                return cachedImages[caz]; //Found the image in cache
            }
        }
        // If not, queue the image.
        if (queueSize<10) {
            for (caz=0; caz<queueSize; caz++) {
                if (queue[caz]==index) return null; // Already queued
            }
            queue[queueSize]=index; queueSize++;
        }
        return null;
    }
    
    /**
     * With a file set loaded, index is a tile of the current map; otherwise it is a position in
     * maps.
     */
    protected static double getMapLeft(int index) {
        if (mapsLoaded) return ((MapItem)maps.elementAt(currentIndex)).leftOf(index);
        else return ((MapItem)maps.elementAt(index)).left;
    }
    
    protected static double getMapTop(int index) {
        if (mapsLoaded) return ((MapItem)maps.elementAt(currentIndex)).topOf(index);
        else return ((MapItem)maps.elementAt(index)).top;
    }
    
    protected static MapItem getMapAt(int index) {
        if (mapsLoaded) return ((MapItem)maps.elementAt(currentIndex));
        else if (index>=0&&index<maps.size()) return ((MapItem)maps.elementAt(index));
        else return null;
    }

    protected static int getQueueSize() {
        return queueSize;
    }
    
    // Thread looks for images in the queue and loads them into cache for display.
    public final void run() {
        int indexA,indexB,caz;
        indexA=0;
        caz=0;
        MapItem mp;
        while (running) {
            // First, check cache
            if (queueSize>0&&enabled) {
                // load image
                if (indexA>=cacheSize) indexA=0;
                for (int i=0; i<cacheSize; i++) {
                    // Get the oldest image
                    if (cacheAge[i]<cacheAge[indexA]) indexA=i;
                }
                indexB=0;
                // Loads the lowest pending index first rather than the oldest request.
                for (int i=0; i<queueSize; i++) {
                    // Get the lowest tile index in the queue
                    if (queue[i]<queue[indexB]) indexB=i;
                }
                // Load new image to cache selected image position.
                cacheIds[indexA]=-1; cachedImages[indexA]=null;
                if (mapsLoaded) mp=(MapItem)maps.elementAt(currentIndex);
                else mp=(MapItem)maps.elementAt(queue[indexB]);
                // Returning here ends the loader thread itself, with the request left in the
                // queue.
                if (mp.path.equals("")) return; // Stop loading if the map has no file path
                try {
                    if (enabled) {
                        if (mapsLoaded) {
                            mapLoader.loadMap(mp.path,null,false);
                            cachedImages[indexA]=mapLoader.loadTileImage(queue[indexB]+mp.tileBase);
                        } else if (mp.imageIndex>=0) {
                            mapLoader.loadMap(mp.path,null,false);
                            cachedImages[indexA]=mapLoader.loadTileImage(mp.imageIndex);
                        } else {
                            // A map without an image index inside a map file is read as a
                            // standalone image file.
                            FileConnection fcon = (FileConnection)Connector.open(mp.path,Connector.READ);
                            Connection con=fcon;
                            InputStream in=fcon.openInputStream();
                            cachedImages[indexA]=Image.createImage(in);
                            in.close();
                            con.close();
                        }
                    }
                    // Reached only when no exception was thrown; a failed load leaves the slot id
                    // at -1.
                    cacheIds[indexA]=queue[indexB];
                    cacheAge[indexA]=useCounter;
                    useCounter++;
                } catch (Exception e) {
                    AppState.logError(e.toString(),"MP1");
                }
                // The request is removed whether or not it loaded; a failed tile is queued again
                // on the next getCachedImage miss.
                for (caz=indexB; caz<queueSize-1; caz++) {
                    queue[caz]=queue[caz+1];
                }
                queueSize--;
            }
            try {
                if (queueSize<=0) Thread.currentThread().sleep(250);
            } catch (Exception e) {
                AppState.logError(e.toString(),"MP2");
            }
        }
    }
    
    /**
     * Clears all maps, selection, tiles, cache and open reader streams before reloading, so a
     * failed or unrecognised file leaves everything disabled.
     */
    protected static void loadMaps(Callback callback,boolean ignoreUpgrade) {
        double testLon;
        double testLat;
        int done;
        try {
            maps.removeAllElements();
            maps.trimToSize();
            mapsLoaded=false;
            enabled=false;
            AppState.mapsChanged=true;
            AppState.offlineMode=0;
            MapTile.purgeTiles();
            resetCache();
            if (mapLoader!=null) mapLoader.closeStreams();
            if (AppState.mapFileName!=null&&!AppState.mapFileName.equals("")) {
                // Matches the last three characters case-insensitively; a name shorter than three
                // characters throws here and is logged with LMI.
                if (AppState.mapFileName.substring(AppState.mapFileName.length()-3).equalsIgnoreCase("TMJ")
                ||AppState.mapFileName.substring(AppState.mapFileName.length()-3).equalsIgnoreCase("MP3")
                ||AppState.mapFileName.substring(AppState.mapFileName.length()-3).equalsIgnoreCase("REM")
                ||AppState.mapFileName.substring(AppState.mapFileName.length()-3).equalsIgnoreCase("JPG")) {
                // Flag loading a new map set.
                    mapsLoaded=true;
                    // mapsLoaded is already true at this point; enabled follows loadMap's result,
                    // and a failure is reported through AppState.
                    mapLoader=new MapFileReader();
                    if (mapLoader.loadMap(AppState.mapFileName,callback,ignoreUpgrade)) enabled=true;
                    else AppState.reportMapLoadFailure(AppState.mapFileName);
                    currentIndex=0;
                    if (maps.size()>0) {
                        // Select map based on position of GPS if available, otherwise first map loaded.
                        testLon=JourneyTracker.smoothedPoint.longitude;
                        testLat=JourneyTracker.smoothedPoint.latitude;
                        done=0;
                        for (int caz=0; caz<maps.size(); caz++) {
                            MapItem m=(MapItem)maps.elementAt(caz);
                            if (m.minX<=testLon&&m.minY<=testLat&&m.maxX>=testLon&&m.maxY>=testLat) {
                                done=caz;
                                break;
                            }
                        }
                        currentIndex=done;
                        String mapList="Maps:";
                        // Include map details in log
                        for (int caz=0; caz<maps.size(); caz++) {
                            mapList+=" "+((MapItem)maps.elementAt(caz)).width+"x"+((MapItem)maps.elementAt(caz)).height;
                        }
                        AppState.logMessage(mapList);
                    } else AppState.logMessage("No maps loaded!");
                }
            }
        } catch (Exception e) {
            AppState.logError(e.toString(),"LMI");
        }
        // A set that yielded no maps falls back to plain-list indexing.
        if (maps.size()==0) mapsLoaded=false;
        if (enabled) AppState.refreshMapDisplay();
    }

}
