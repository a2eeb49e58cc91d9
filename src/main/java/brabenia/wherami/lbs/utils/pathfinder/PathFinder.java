/*
 * Builds and searches a weighted graph over indoor regions to find shortest routes between points,
 * both inside one area and across areas. init loads per-area scales and altitudes, links every
 * pair of link points inside each region, indexes each area's regions in a k-d tree, adds enabled
 * cross-area edges from the database, and then drops the build-time lookup tables. A search snaps
 * each source and destination point to its nearest region and temporarily links it to that
 * region's nodes. It then runs a multi-source Dijkstra with edge-type and accessibility filters,
 * and unlinks the temporary nodes again. Region graphs can also be written to and restored from an
 * object stream in a fixed order.
 */
package brabenia.wherami.lbs.utils.pathfinder;

import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Edge;
import brabenia.wherami.lbs.datatype.LBSCompleteRegion;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.LBSRegionLink;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.process.dataaccess.ReadDataFile;
import brabenia.wherami.lbs.utils.Log;
import brabenia.wherami.lbs.utils.pathfinder.model.EdgeProperty;
import brabenia.wherami.lbs.utils.pathfinder.model.KDTreeNode;
import brabenia.wherami.lbs.utils.pathfinder.model.Node;

/**
 * Singleton holding the whole routing graph. The search methods are synchronized because they add
 * and remove temporary nodes on the shared region node lists; init and the build methods are not
 * synchronized.
 */
public class PathFinder {
 
    /**
     * Reset to zero at the start of each nearest-region lookup and written to the log at its end.
     */
    private int searchCount = 0;
    /**
     * A node's position in its area's list is the index stored for it in nodeToNum. Both tables
     * are used only while building and are cleared once init finishes.
     */
    private SparseArray<ArrayList<Node>> allNodes = new SparseArray<ArrayList<Node>>();    //all nodes include nodes linked with global nodes
    /**
     * Maps a node to its index, so an equal node built again from the same coordinates resolves to
     * the one stored instance instead of becoming a duplicate.
     */
    private SparseArray<HashMap<Node, Integer>> nodeToNum = new SparseArray<HashMap<Node, Integer>>(); //include global nodes
    /**
     * Per area, a k-d tree over that area's regions, used to find candidate regions near a point.
     */
    private SparseArray<KDTreeNode> kdTrees = new SparseArray<KDTreeNode>();
    /**
     * Per area, the regions the k-d tree was built from. A search returns no path when either
     * end's area has no entry here.
     */
    private SparseArray<ArrayList<LBSRegion>> allRegions = new SparseArray<ArrayList<LBSRegion>>();
    /**
     * Per-area divisor for coordinate distances, keyed by the area id as a decimal string. An area
     * without an entry uses 1.0, so its distances stay in raw coordinate units.
     */
    private HashMap<String, Float> mAreaScales = new HashMap<String, Float>();
    /**
     * Per-area altitude, keyed the same way. The absolute difference between two areas is added to
     * the cost of every non-door cross-area edge.
     */
    private HashMap<String, Float> mAreaAltitudes = new HashMap<String, Float>();
    
    /**
     * This is the sentinel distance for an unreachable destination.
     */
    private final static float INFINITE = 100000000.0f;
    
    /**
     * Set by release, so that the next getInstance call replaces the instance with a new, empty
     * one.
     */
    private volatile static boolean resetIndicator = false;
    private volatile static PathFinder mInstance = null;
    
    /**
     * Double-checked locking: the volatile fields let the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both creating one.
     * After release, callers that already hold the old instance keep using it; only later
     * getInstance calls get the fresh, empty graph.
     */
    public static PathFinder getInstance() {
        if (mInstance == null || resetIndicator) {
            synchronized (PathFinder.class) {
                if (mInstance == null || resetIndicator) {
                    mInstance = new PathFinder();
                    resetIndicator = false;
                }
            }
        }

        return mInstance;
    }
    
    private PathFinder() {
        super();
    }
    
    /**
     * Drops only the build-time index tables; the graph itself stays reachable through region node
     * lists and neighbor lists. A later createEdges call starts fresh indexes, so an equal point
     * would no longer map to the earlier node.
     */
    public void clearNoUseSpace(){
        nodeToNum.clear();
        allNodes.clear();
    }
    
    /**
     * Clears nothing itself; the old graph stays with any existing reference until that reference
     * is replaced.
     */
    public void release(){
        resetIndicator = true;
    }
    
    /**
     * Replaces any earlier region list and tree stored for the same area. The regions are placed
     * in a new list, so later additions to or removals from the map do not change the indexed set.
     */
    public void buildKDTree(HashMap<Integer, LBSRegion> regions, int area) {
        ArrayList<LBSRegion> areaRegions = new ArrayList<LBSRegion>(regions.values());
        allRegions.put(area, areaRegions);
        KDTreeNode kdTree = new KDTreeNode(areaRegions, 0);
        kdTrees.put(area, kdTree);
    }
    //create Edges between each pair of nodes in each region
    public void createEdges(HashMap<Integer, LBSRegion> regions, int area) {
        // A null map leaves the graph unchanged.
        if (regions == null) {
            return;
        }

        Iterator<Entry<Integer, LBSRegion>> it = regions.entrySet().iterator();
        float scale = 1.0f;
        Log.d("rockabc", "" + area);
        // The scale is looked up once per call and divides every in-region edge length built
        // below.
        if (mAreaScales.containsKey(area + "")) {
            scale = mAreaScales.get(area + "");
        }

        while (it.hasNext()) {
            Entry<Integer, LBSRegion> rit = it.next();
            LBSRegion region = rit.getValue();
            //add links to each region
            for (int i = 0; i < region.lbsRegionLinks.size(); i++) {                       //add normal links
                float x1 = region.lbsRegionLinks.get(i).linkedPoint.x;
                float y1 = region.lbsRegionLinks.get(i).linkedPoint.y;
                Node fromNode = new Node(area, x1, y1);
                int fromIndex = addNodeToAllArray(fromNode);
                // Adds the stored instance rather than fromNode, so the edges added here and later
                // all land on one object.
                region.nodes.add(allNodes.get(area).get(fromIndex));
                // Starting j at i + 1 builds each unordered pair once. With n links a region gets
                // n(n-1)/2 edges, for example 4 links give 6 edges, each added in both directions.
                for (int j = i + 1; j < region.lbsRegionLinks.size(); j++) {
                    float x2 = region.lbsRegionLinks.get(j).linkedPoint.x;
                    float y2 = region.lbsRegionLinks.get(j).linkedPoint.y;
                    Node destNode = new Node(area, x2, y2);
                    int destIndex = addNodeToAllArray(destNode);
                    // Straight-line length divided by the area scale; for example, points (0,0)
                    // and (30,40) with scale 10 give 50 / 10 = 5.0.
                    float linkDis = (float) Math.sqrt((fromNode.x - destNode.x)
                            * (fromNode.x - destNode.x) + (fromNode.y - destNode.y)
                            * (fromNode.y - destNode.y)) / scale;
                    // One EdgeProperty object is shared by both directions of the edge.
                    EdgeProperty edge = new EdgeProperty(linkDis, EdgeProperty.TYPE_ROAD, "normal");
                    // Neighbors are attached to the stored nodes because fromNode and destNode may
                    // be fresh copies of an already stored point.
                    allNodes.get(fromNode.areaId).get(fromIndex).neighbors.add(
                            new Pair<Node, EdgeProperty>(allNodes
                                    .get(destNode.areaId).get(destIndex), edge));
                    allNodes.get(destNode.areaId).get(destIndex).neighbors.add(
                            new Pair<Node, EdgeProperty>(allNodes
                                    .get(fromNode.areaId).get(fromIndex), edge));
                }
            }
        }
    }

    /**
     * Adds edges between regions, usually in different areas, from the building's Edge table. It
     * must run after createEdges so that addNodeToRegion can reuse link nodes already in the
     * region lists. allSubRegion is indexed first by area and then by region id; an edge whose
     * area or region is missing is logged and skipped.
     */
    public void readCrossFloorEdgesFromDB(String buildingCode, HashMap<Integer, LBSCompleteRegion> allSubRegion) {
        List<Edge> edges = DBFacade.get(buildingCode).findAllByTable(Edge.class);
        // With no table rows, no cross-area edges are added.
        if(edges==null)
            return ;

        for (Edge dbedge : edges) {
            // Disabled rows add nothing to the graph.
            if (!dbedge.isEnabled()) {
                continue;
            }
            int fromArea = dbedge.getFromArea();
            int fromRegionId = dbedge.getFromRegion();
            float fromx = dbedge.getFromX();
            float fromy = dbedge.getFromY();
            int toArea = dbedge.getToArea();
            int toRegionId = dbedge.getToRegion();
            float tox = dbedge.getToX();
            float toy = dbedge.getToY();
            int bidirect = dbedge.getBidirectional();
            String type = dbedge.getType();
            Node fromNode = new Node(fromArea, fromx, fromy);
            Node toNode = new Node(toArea, tox, toy);
            if (allSubRegion.get(fromArea) != null
                    && allSubRegion.get(fromArea).get(fromRegionId) != null
                    && allSubRegion.get(toArea) != null
                    && allSubRegion.get(toArea).get(toRegionId) != null) {
                // Reuses an equal node already in the region when there is one, so the edge joins
                // the in-region graph. Otherwise the new node is first linked to every node in the
                // region.
                fromNode = addNodeToRegion(allSubRegion.get(fromArea).get(
                        fromRegionId), fromNode);
                toNode = addNodeToRegion(allSubRegion.get(toArea).get(
                        toRegionId), toNode);
                // Every cross-area edge costs at least 0.1, so even a door between touching
                // regions is never free.
                float gap = 0.1f;
                // Door edges keep only the base gap; every other type also pays the altitude
                // difference between the two areas.
                if (!type.equals("door")) {
                    try {
                        // A missing altitude for either area fails on unboxing and skips only this
                        // edge.
                        gap = gap + Math.abs(mAreaAltitudes.get(fromArea + "") - mAreaAltitudes.get(toArea + ""));
                    }
                    catch(NullPointerException ex){
                        Log.e("dis", "error cause by Null Pointer in floating value!");
                        continue;
                    }
                }
                // Worked case: with altitudes 0 and 4.5, a stair from (0,0) to (6,8) in an area
                // with scale 2 costs 0.1 + 4.5 + 10 / 2 = 9.6, while a lift between the same areas
                // costs only 4.6.
                float dis = gap;
                // Only escalators and stairs add horizontal length, and it is measured with the
                // source area's scale even when the two areas differ.
                if (type.equals("escalator") || type.equals("stair")) {   //add distance
                    float scale = 1.0f;
                    if (mAreaScales.containsKey(fromArea + ""))
                        scale = mAreaScales.get(fromArea + "");
                    dis += (float) Math.sqrt((fromNode.x - toNode.x) * (fromNode.x - toNode.x) + (fromNode.y - toNode.y) * (fromNode.y - toNode.y)) / scale;
                }
                // The row's obstacle-free value is later checked against the disabled and normal
                // permissions during the search.
                EdgeProperty edge = new EdgeProperty(dis, type, dbedge.getObstacleFreePath());
                // A bidirectional value of 0 adds only the from-to direction; any other value adds
                // both directions with the same EdgeProperty.
                if (bidirect == 0) {
                    fromNode.neighbors.add(new Pair<Node, EdgeProperty>(
                            toNode, edge));
                } else {
                    fromNode.neighbors.add(new Pair<Node, EdgeProperty>(
                            toNode, edge));
                    toNode.neighbors.add(new Pair<Node, EdgeProperty>(
                            fromNode, edge));
                }
            } else {         //for debug
                Log.e("exception","problem in edge:"+dbedge.getId());
            }
        }
    }
    
    //add nodeToRegion.nodes which would be linked with the global node
    //nodeToRegion.lbsRegionLinks are the local nodes in each region
    private Node addNodeToRegion(LBSRegion nodeToRegion, Node node){
        // Matching uses equals rather than identity, so an equal node already in the region is
        // found and returned.
        for(Node regionNode: nodeToRegion.nodes){
            if(regionNode.equals(node)){
                return regionNode;
            }
        }
        linkAndAddNewNodeToRegionNodes(nodeToRegion, node);
        return node;
    }

    /**
     * Returns the node's index in its area's list, appending it when no equal node is indexed yet.
     * The first node of an area creates both per-area tables with index 0; for example, adding
     * points A, B, A gives indexes 0, 1, 0.
     */
    private int addNodeToAllArray(Node node) {
        int index;
        if (nodeToNum.get(node.areaId) == null) {
            index = 0;
            ArrayList<Node> areaNodes = new ArrayList<Node>();
            areaNodes.add(node);
            allNodes.put(node.areaId, areaNodes);
            HashMap<Node, Integer> nodeIndexes = new HashMap<Node, Integer>();
            nodeIndexes.put(node, 0);
            nodeToNum.put(node.areaId, nodeIndexes);
        } else {
            if (!nodeToNum.get(node.areaId).containsKey(node)) {
                index = allNodes.get(node.areaId).size();
                allNodes.get(node.areaId).add(node);
                nodeToNum.get(node.areaId).put(node, index);
            } else {
                index = nodeToNum.get(node.areaId).get(node);
            }
        }
        return index;
    }
    
    /**
     * Runs a single search that uses lifts only if bAllowedLift is set. srccla.pts and destcla.pts
     * hold x,y pairs, and each pair becomes one candidate endpoint; the path joins whichever
     * source and destination are cheapest to connect. Returns an empty list with INFINITE when
     * either area has no regions or no route exists. The list runs from the destination back to
     * the source.
     */
    public synchronized Pair<ArrayList<Location>, Float> findShortestPath(Location srccla,Location destcla, Integer backupArea, 
            boolean bAllowedLift, boolean bAllowedEscalator, boolean bAllowedStair, boolean bAllowedDisabled, boolean bAllowedNormal) {
        // No regions loaded, or none for either end's area, gives the no-path result without
        // touching the graph.
        if (allRegions.size() == 0||allRegions.get(srccla.areaId)==null||allRegions.get(destcla.areaId)==null) {
            return new Pair<ArrayList<Location>, Float>(new ArrayList<Location>(), INFINITE);
        }
        ArrayList<Node> src = new ArrayList<Node>();
        ArrayList<Node> dest = new ArrayList<Node>();
        ArrayList<Pair<Node, ArrayList<LBSRegion>>> endpointNodes = new ArrayList<Pair<Node, ArrayList<LBSRegion>>>();
        long st1=(new Date()).getTime();
        long st=(new Date()).getTime();
        //get global node used by linking src
        for(int l=0;l<srccla.pts.length;l=l+2){
            Location src1=new Location(srccla.areaId, Arrays.copyOfRange(srccla.pts, l, l+2));
            // The nearest region also gives the point to route from: the point itself when it lies
            // inside the region, otherwise the closest point on that region's polygon.
            Pair<LBSRegion,Location>nearest=findNearestRegion(new Location(src1.areaId,src1.pts));
            LBSRegion srcRegion=nearest.first;
            Location pointinregion=nearest.second;
            Node src_node = new Node(pointinregion.areaId,pointinregion.pts[0],pointinregion.pts[1]);
            Log.v("findPath","srcRegion:"+srcRegion.id);
            ArrayList<LBSRegion> srcNodeRegions = new ArrayList<LBSRegion>(); //this link may cross two regions
            //add this global node to current region, this region may contains srclink
            linkAndAddNewNodeToRegionNodes(srcRegion, src_node);
            srcNodeRegions.add(srcRegion);
            // A point near a link can also lie inside the linked region's polygon. Linking it
            // there too lets the search leave through either region.
            for(LBSRegionLink e: srcRegion.lbsRegionLinks){
                if(e.region.polygon.contains(new PointF(pointinregion.pts[0],pointinregion.pts[1]))){
                    linkAndAddNewNodeToRegionNodes(e.region, src_node);
                    srcNodeRegions.add(e.region);
                }
            }
            // Each temporary node is stored with every region it was linked into, so the cleanup
            // below undoes exactly those links.
            Pair<Node, ArrayList<LBSRegion>> spair = new Pair<Node, ArrayList<LBSRegion>>(src_node,srcNodeRegions);
            endpointNodes.add(spair);
            src.add(src_node);
        }
           
        //get global node used by linking dest
        
        for(int l=0;l<destcla.pts.length;l=l+2){
            Location dest1=new Location(destcla.areaId, Arrays.copyOfRange(destcla.pts, l, l+2));
            Pair<LBSRegion,Location>nearest=findNearestRegion(new Location(dest1.areaId,dest1.pts));
            LBSRegion destRegion=nearest.first;
            Location pointinregion=nearest.second;
            Node dest_node = new Node(pointinregion.areaId, pointinregion.pts[0],pointinregion.pts[1]);
            Log.v("findPath"," destRegion:"+destRegion.id);
            ArrayList<LBSRegion> destNodeRegions = new ArrayList<LBSRegion>();
            //add this global node to current region, this region may contains destlink
            linkAndAddNewNodeToRegionNodes(destRegion, dest_node);
            destNodeRegions.add(destRegion);
            for(LBSRegionLink e: destRegion.lbsRegionLinks){
                if(e.region.polygon.contains(new PointF(pointinregion.pts[0],pointinregion.pts[1]))){
                    linkAndAddNewNodeToRegionNodes(e.region, dest_node);
                    destNodeRegions.add(e.region);
                }
            }
            Pair<Node, ArrayList<LBSRegion>> dpair = new Pair<Node, ArrayList<LBSRegion>>(dest_node,destNodeRegions);
            endpointNodes.add(dpair);
            dest.add(dest_node);
        }
        long nd=(new Date()).getTime();
        // backupArea is passed as the area filter, so when it is non-null the search only moves
        // into nodes of that area.
        Pair<ArrayList<Location>, Float> resultPair = getDijkstraShortestPath(src, dest, backupArea, bAllowedLift, bAllowedEscalator, bAllowedStair, bAllowedDisabled, bAllowedNormal);
        Log.v("pfSearch","dijkstraTime:"+((new Date()).getTime()-nd));

        // post processing: remove src and dest points from nodes.
        for(Pair<Node, ArrayList<LBSRegion>> newpair :endpointNodes){
            for(LBSRegion region: newpair.second){
                // Without this cleanup, the temporary nodes and their edges would stay in the
                // shared graph and be used by later searches.
                removeFromRegionNodes(region,newpair.first);
            }
        }
        Log.v("pfSearch", "searchTime:" + ((new Date()).getTime() - st1));
        return resultPair;
    }
    
    /**
     * Handles endpoints like findShortestPath, but returns null when any point has no region in
     * its area, and it also returns a region for the source end. Lifts are only a fallback: the
     * first search bans them, and a second search that allows them runs only when bAllowedLift is
     * set and the first search found nothing.
     */
    public synchronized Pair<Pair<ArrayList<Location>, Float>,LBSRegion> findShortestPathAndSrcNearestRegion(Location srccla,Location destcla, Integer backupArea,
            boolean bAllowedLift, boolean bAllowedEscalator, boolean bAllowedStair, boolean bAllowedDisabled, boolean bAllowedNormal) {
        Log.d("rockpathpts","start="+srccla.pts.length+", end="+destcla.pts.length);
        long st=(new Date()).getTime();
        long st1=(new Date()).getTime();
        ArrayList<Node> src = new ArrayList<Node>(); // multiple source points
        ArrayList<Node> dest = new ArrayList<Node>();
        ArrayList<Pair<Node, ArrayList<LBSRegion>>> endpointNodes = new ArrayList<Pair<Node, ArrayList<LBSRegion>>>();  // store multiple src and dest point
        for(int l=0;l<srccla.pts.length;l=l+2){
            Location src1=new Location(srccla.areaId, Arrays.copyOfRange(srccla.pts, l, l+2));
            Pair<LBSRegion,Location> nearest=findNearestRegion(new Location(src1.areaId,src1.pts));
            if (nearest == null)
                return null;
            LBSRegion srcRegion = nearest.first;
            Location pointinregion = nearest.second;
            Log.v("pfSearch", "find region time:" + ((new Date()).getTime() - st1));
            Node src_node = new Node(pointinregion.areaId, pointinregion.pts[0],pointinregion.pts[1]);
            Log.v("findPath","srcRegion:"+srcRegion.id);
            ArrayList<LBSRegion> srcNodeRegions = new ArrayList<LBSRegion>(); // this link may cross two regions
            //add this global node to current region, this region may contains srclink
            linkAndAddNewNodeToRegionNodes(srcRegion, src_node);
            srcNodeRegions.add(srcRegion);
            for(LBSRegionLink e: srcRegion.lbsRegionLinks){
                if(e.region.polygon.contains(new PointF(pointinregion.pts[0],pointinregion.pts[1]))){
                    linkAndAddNewNodeToRegionNodes(e.region, src_node);
                    srcNodeRegions.add(e.region);
                }
            }
            Pair<Node, ArrayList<LBSRegion>> spair = new Pair<Node, ArrayList<LBSRegion>>(src_node,srcNodeRegions);
            endpointNodes.add(spair);
            src.add(src_node);
        }
        for(int l=0;l<destcla.pts.length;l=l+2){
            Location dest1=new Location(destcla.areaId, Arrays.copyOfRange(destcla.pts, l, l+2));
            Pair<LBSRegion,Location> nearest = findNearestRegion(new Location(dest1.areaId,dest1.pts));
            // When a destination has no region, every endpoint linked so far, sources included, is
            // unlinked before null is returned.
            if (nearest == null) {
                for(Pair<Node, ArrayList<LBSRegion>> newpair :endpointNodes){
                    for(LBSRegion region: newpair.second){
                        removeFromRegionNodes(region,newpair.first);
                    }
                }
                return null;
            }
            LBSRegion destRegion = nearest.first;
            Location pointinregion = nearest.second;
            Log.v("pfSearch", "find region time:" + ((new Date()).getTime() - st1));
            Node dest_node = new Node(pointinregion.areaId, pointinregion.pts[0],pointinregion.pts[1]);
            Log.v("findPath"," destRegion:"+destRegion.id);
            ArrayList<LBSRegion> destNodeRegions = new ArrayList<LBSRegion>();
            //add this global node to current region, this region may contains destlink
            linkAndAddNewNodeToRegionNodes(destRegion, dest_node);
            destNodeRegions.add(destRegion);
            for(LBSRegionLink e: destRegion.lbsRegionLinks){
                if(e.region.polygon.contains(new PointF(pointinregion.pts[0],pointinregion.pts[1]))){
                    linkAndAddNewNodeToRegionNodes(e.region, dest_node);
                    destNodeRegions.add(e.region);
                }
            }
            Pair<Node, ArrayList<LBSRegion>> dpair = new Pair<Node, ArrayList<LBSRegion>>(dest_node,destNodeRegions);
            endpointNodes.add(dpair);
            dest.add(dest_node);
        }
        long nd=(new Date()).getTime();
        // first try without lifts, fall back to allowing them if no path was found
        Pair<ArrayList<Location>, Float> resultPair = getDijkstraShortestPath(src, dest, backupArea, false, bAllowedEscalator, bAllowedStair, bAllowedDisabled, bAllowedNormal);
        // The second search reuses the same temporary nodes, so cleanup happens once, after both
        // searches.
        if (bAllowedLift && (resultPair.first == null || resultPair.first.size() == 0))
            resultPair = getDijkstraShortestPath(src, dest, backupArea, bAllowedLift, bAllowedEscalator, bAllowedStair, bAllowedDisabled, bAllowedNormal);
        
        Log.v("pfSearch","dijkstraTime:"+((new Date()).getTime()-nd));

        // post processing: remove src and dest points from nodes.
        for(Pair<Node, ArrayList<LBSRegion>> newpair :endpointNodes){
            for(LBSRegion region: newpair.second){
                removeFromRegionNodes(region,newpair.first);
            }
        }
        Log.v("pfSearch", "searchTime:" + ((new Date()).getTime() - st));
        // The last entry of the path is the source end, because paths run from destination back to
        // source. With no path, the region of the first source point is returned.
        if (resultPair.first.size() > 0)
            return new Pair<Pair<ArrayList<Location>,Float>, LBSRegion>(resultPair, findNearestRegion(resultPair.first.get(resultPair.first.size() - 1)).first);
        else
            return new Pair<Pair<ArrayList<Location>,Float>, LBSRegion>(resultPair, endpointNodes.get(0).second.get(0));
            
    }
    
    /**
     * Routes between two points of one area with every edge type and accessibility option allowed,
     * and restricts the search to backupArea. The path is reversed into source-to-destination
     * order. A result of zero points, or of one point where both ends fell on the same node, is
     * reported as null with INFINITE.
     */
    public synchronized Pair<ArrayList<PointF>, Float> findShortestPathForLocalization(PointF srccla,PointF destcla, Integer backupArea) {
        Pair<ArrayList<Location>, Float> resultPair = findShortestPath(new Location(backupArea, 
                new float[] {srccla.x, srccla.y}), new Location(backupArea, new float[] {destcla.x, destcla.y}), 
                backupArea, true, true, true, true, true);
        ArrayList<PointF> outputPoints = new ArrayList<PointF>();
        for(Location path:resultPair.first){
            PointF point=new PointF(path.pts[0],path.pts[1]);
            // Inserting at the front reverses the destination-first order of the search result.
            outputPoints.add(0, point);
        }
        if(outputPoints.size()==0){
            return new Pair<ArrayList<PointF> , Float> (null,INFINITE);  //no path found
        }else if(outputPoints.size()==1){
            return new Pair<ArrayList<PointF> , Float> (null,INFINITE);  //path of a single point
        }else{
            return new Pair<ArrayList<PointF> , Float> (outputPoints, resultPair.second);
        }
    }

    /**
     * Links node both ways to every node already in the region, using scaled straight-line
     * distance, and then appends node, so node never gets an edge to itself. Calling this twice
     * with the same node and region duplicates the edges.
     */
    private void linkAndAddNewNodeToRegionNodes(LBSRegion region, Node node){
        for(Node regionNode: region.nodes){
            float scale = 1.0f;
            if (mAreaScales.containsKey(region.areaId + ""))
                scale = mAreaScales.get(region.areaId + "");
            float dis = (float) Math.sqrt(squareDis(node.x, node.y, regionNode.x, regionNode.y)) / scale;
            
            EdgeProperty edge = new EdgeProperty(dis, EdgeProperty.TYPE_ROAD, "normal");
            node.neighbors.add(new Pair<Node, EdgeProperty>(regionNode, edge));
            regionNode.neighbors.add(new Pair<Node, EdgeProperty>(node, edge));
        }
        region.nodes.add(node);
    }
    
    /**
     * Each region node had exactly one edge to node added, so only the last such edge is removed,
     * matched by identity. Clearing node's own list drops its edges into all regions at once.
     */
    private void removeFromRegionNodes(LBSRegion region,Node node){
        for(Node regionNode: region.nodes){
            // A region node shared by two regions that the temporary node was linked into holds
            // one edge per region. Each call removes one of them, so both are gone once both
            // regions are processed.
            for (int i = regionNode.neighbors.size() - 1; i >= 0; --i)
                if (regionNode.neighbors.get(i).first == node) {
                    regionNode.neighbors.remove(i);
                    break;
            }
        }
        // This clear repeats for each region of the node and has no further effect after the first
        // time.
        node.neighbors.clear();
        // Removal is by identity, so any other region node that merely equals this one stays in
        // place.
        for (int i = 0; i < region.nodes.size(); i++) {
            if (region.nodes.get(i) == node) {
                region.nodes.remove(i);
                break;
            }
        }
    }
    
    // Dijkstra search from all src nodes (distance 0) until any dest node is settled
    private Pair<ArrayList<Location>, Float> getDijkstraShortestPath(ArrayList<Node> src,
            ArrayList<Node> dest, Integer areaId, boolean bAllowedLift, 
            boolean bAllowedEscalator, boolean bAllowedStair, boolean bAllowedDisabled,
            boolean bAllowedNormal) {
        
        // distance map
        HashMap<Node, Float> map = new HashMap<Node, Float>();
        // key: node, value: its predecessor on the current shortest path
        HashMap<Node, Node> predecessors = new HashMap<Node, Node>();
        //store all points visited
        HashSet<Node> visitedPoints = new HashSet<Node>();

        // store src points
        HashMap<Node, Node> startPoints = new HashMap<Node, Node>();
        // store dest points
        HashMap<Node, Node> endPoints = new HashMap<Node,Node>();
        // The coordinate strings are built only for the log line below.
        String sgs="";
        String sgd="";
        // Every source enters the frontier at distance 0, so the search grows from all of them at
        // once, and the first destination settled is the one closest to any source.
        for(Node b:src){
            sgs=sgs+b.x.toString()+","+b.y.toString()+";";
            startPoints.put(b, b);
            map.put(b, (float)0.0);
        }
        for(Node b:dest){
            sgd=sgd+b.x.toString()+","+b.y.toString()+";";
            // Mapping each destination to itself lets the hit test and the start of path
            // reconstruction use the same lookup.
            endPoints.put(b, b);
        }
        Log.v("getDijkstraShortestPath","src:("+sgs+") dest:("+sgd+")");
        long ht2=0;
        // when visit all the node, break
        while(map.size() != 0) { 
            long timest=new Date().getTime();
            // Linear scan for the smallest tentative distance, so each step costs time
            // proportional to the frontier size. Only distances strictly below INFINITE can be
            // chosen.
            float minDis = INFINITE;
            Entry<Node, Float> minEntry = null;
            for (Entry<Node, Float> entry : map.entrySet()) {
                if (Float.compare(entry.getValue().floatValue(),minDis) < 0){
                    minEntry = entry;
                    minDis = entry.getValue().floatValue();
                }
            }
            ht2+=new Date().getTime()-timest;
            // A destination is settled only when it has the smallest frontier distance, so minDis
            // is then its final shortest distance.
            if(endPoints.containsKey(minEntry.getKey())){
                // reached a dest node: walk the predecessors back to a src node
                ArrayList<Location> path = new ArrayList<Location>();
                Node p=endPoints.get(minEntry.getKey());
                boolean findPath=false;
                // Walks predecessors from the destination until a source is reached, so the list
                // runs destination first. Example: S-A costs 2, A-D costs 3 and S-D costs 6. D
                // first gets 6, then 5 through A, and the result is D, A, S with distance 5.
                while(p!=null){
                    path.add(new Location(p.areaId,new float[] {p.x,p.y}));
                    if(startPoints.containsKey(p)){
                        findPath=true;
                        break;
                    }else{
                        p=predecessors.get(p);
                    }
                }
                if(findPath){
                    Log.v("getDijkstraShortestPath","findMinTime"+ht2);
                    return new Pair<ArrayList<Location>, Float>(path, minDis);
                }else{
                    // Reached only when the predecessor chain ends without meeting a source.
                    return new Pair<ArrayList<Location>, Float>(new ArrayList<Location>(), INFINITE);  
                }
            }
            
            // update all adjacent points
            Node minNode=minEntry.getKey();
            // Settled nodes are never relaxed again. When an area filter is given, neighbors in
            // other areas are skipped entirely.
            for (Pair<Node, EdgeProperty> edge: minNode.neighbors) {
                if ( !visitedPoints.contains(edge.first) 
                        && (areaId == null || (areaId != null && areaId.equals(new Integer(
                        edge.first.areaId))) ) ) { 
                    Log.v("findPath","neighbor type:"+edge.second.type);
                    // Road and door edges are always usable, while lift, escalator and stair edges
                    // each need their flag. Any other type is not filtered by type.
                    if (!edge.second.type.equals(EdgeProperty.TYPE_ROAD) && !edge.second.type.equals("door")) {
                        if ((edge.second.type.equals("lift") && !bAllowedLift) 
                                || (edge.second.type.equals("escalator") && !bAllowedEscalator) 
                                || (edge.second.type.equals("stair") && !bAllowedStair)) {
                            continue;
                        }
                    }
                    // Edges reserved for one group of travellers are skipped when that group is
                    // not allowed; any other obstacle-free value passes.
                    if ( (edge.second.obstacleFreePath.equals("normal only") && !bAllowedNormal) || (edge.second.obstacleFreePath.equals("disable only") && !bAllowedDisabled))
                        continue;
                    // update distance for each point
                    float neighborDis = minDis + edge.second.dis;
                    // A known neighbor is updated only when the new route is strictly shorter, so
                    // ties keep the first predecessor found.
                    if (map.containsKey(edge.first)) {
                        if (Float.compare(map.get(edge.first),neighborDis) > 0) {
                            map.put(edge.first, neighborDis);
                            predecessors.put(edge.first, minEntry.getKey());
                        }
                    } else {
                        map.put(edge.first, neighborDis);
                        predecessors.put(edge.first, minEntry.getKey());
                    }

                }
            }
            //remove the node that has been settled.
            map.remove(minEntry.getKey());
            //mark node as visited.
            visitedPoints.add(minEntry.getKey());
        }

        // unreachable situation : return a inf path.
        return new Pair<ArrayList<Location>, Float>(new ArrayList<Location>(), INFINITE);
    }
    
    /**
     * Returns the nearest region of pp's area together with the point to use: pp itself when it
     * lies inside that region, otherwise the closest point of the region's polygon. Returns null
     * when the area has no regions or the lookup fails. Only the first x,y pair of pp.pts is used.
     */
    public Pair<LBSRegion, Location> findNearestRegion(Location pp){
        NearestRegionfinder nrf=new NearestRegionfinder();
        LBSRegion nearestRegion = nrf.findNearestRegion(pp.areaId,pp.pts[0],pp.pts[1]);
        // no region found for this area
        if (nearestRegion == null)
            return null;
        // findInRegion is read from the finder just used, so it reflects this lookup only.
        if(nrf.findInRegion){
            Log.e("yong", "I am here1");
            return new Pair<LBSRegion, Location> (nearestRegion,new Location(pp.areaId,pp.pts));
        }else{
            Log.e("yong", "I am here2");
            PointF pointinregion = nearestRegion.polygon.getNearestPointInPolygon(new PointF(pp.pts[0],pp.pts[1]));
            return new Pair<LBSRegion, Location> (nearestRegion,new Location(pp.areaId,new float[]{pointinregion.x,pointinregion.y}));
        }
    }
     /**
      * Holds the result flag of a single lookup, so a new finder is made for each call. As an
      * inner class it reads the outer instance's region tables and trees.
      */
     class NearestRegionfinder{
         private LBSRegion nearestRegion;
         private boolean findInRegion=false;
         /**
          * Asks the area's k-d tree for as many results as the area has regions and checks them in
          * the returned order. contains2 gives an inside flag and a distance. The region with the
          * smallest distance is kept, but the first region that contains the point wins at once
          * and ends the loop. findInRegion describes the last region checked, which is the
          * containing one when the loop breaks.
          */
         public LBSRegion findNearestRegion(int area, float x, float y) {
             PointF p = new PointF(x,y);
             searchCount = 0;
             // An area with no loaded regions gives null and leaves findInRegion false.
             if (allRegions.get(area) == null)
                 return null;
             int num = allRegions.get(area).size();
             try{
	             float mindis=Float.MAX_VALUE;
	             Object[] nearestRegions = kdTrees.get(area).nearest(x, y, num);
	             // Starts from the first result, so a region is returned even when no distance is
	             // below Float.MAX_VALUE.
	             nearestRegion = (LBSRegion) nearestRegions[0];
	             for(Object oid:nearestRegions) {
	                 LBSRegion o = (LBSRegion) oid;
			             Pair<Boolean, Float> containsVal =o.polygon.contains2(p);
			             findInRegion=containsVal.first;
			             if(mindis>containsVal.second){
			                 mindis=containsVal.second;
			                 nearestRegion=o;
			             }
			             if(findInRegion){
			                 nearestRegion=o;
			                 break;
			             }
	             }
	         }catch(NullPointerException ex){
	             nearestRegion=null;
	             findInRegion=false;
	         }
             if(!findInRegion){
                 if(nearestRegion!=null)
                     Log.v("findPath","not in region, nearest region:"+nearestRegion.id);
                 else
                     Log.v("findPath","not in region, nearest region:null");
             }
             Log.v("pfSearchCount",""+searchCount);
             return nearestRegion;
         }
     }
    
    /**
     * Must run before any search. Scales and altitudes load first because both edge builders read
     * them. In-region edges for every area are built before cross-area edges so that the latter
     * can reuse existing link nodes, and the index tables are cleared last. bdname selects the
     * building for the scale, altitude and edge table reads.
     */
    public void init (HashMap<Integer, LBSCompleteRegion> allSubRegions,String bdname){
        Log.d("firstCal","init path");
        long st=(new Date()).getTime();
        mAreaScales = ReadDataFile.readAreaScaleFromDB(bdname);
        mAreaAltitudes = ReadDataFile.readAreaAltitudeFromDB(bdname);
        for (Entry<Integer, LBSCompleteRegion> entry : allSubRegions.entrySet()) {
            int area = entry.getKey();
            LBSCompleteRegion regions = entry.getValue();
            // LBSCompleteRegion is passed where a map of region id to region is expected, so each
            // area's value holds its regions by id.
            createEdges(regions, area);
            buildKDTree(regions, area);
        }
        readCrossFloorEdgesFromDB(bdname,allSubRegions);
        
        clearNoUseSpace();
        Log.v("pfSearch", "buildTime:" + ((new Date()).getTime() - st));
        Log.d("firstCal","finished path");
    }    
    
    /**
     * Returns the live table, not a copy, so changes made by the caller affect later searches.
     */
    public SparseArray<ArrayList<LBSRegion>> getAllRegions() {
        return allRegions;
    }
    
    /**
     * Writes, in order: the area count; each area key followed by its region list; every region's
     * link list; then, for each node of each region, its neighbor count and its neighbor node and
     * edge property pairs. readRegions depends on exactly this order. Java serialization writes an
     * object already seen in the same stream as a back-reference, so nodes shared between regions
     * come back as shared objects.
     */
    public void writeRegions(ObjectOutputStream os) throws IOException {
        
        os.writeInt(allRegions.size());
        for (int i = 0; i < allRegions.size(); ++i) {
            os.writeInt(allRegions.keyAt(i));
            os.writeObject(allRegions.valueAt(i));
        }
        
        // Link lists are written in a separate pass after all region lists, in area and region
        // order.
        for (int i = 0; i < allRegions.size(); ++i) {
            ArrayList<LBSRegion> regions = allRegions.valueAt(i);
            for (int j = 0; j < regions.size(); ++j) {
                os.writeObject(regions.get(j).lbsRegionLinks);
            }
        }
        for (int i = 0; i < allRegions.size(); ++i) {
            ArrayList<LBSRegion> regions = allRegions.valueAt(i);
            for (int j = 0; j < regions.size(); ++j) {
                LBSRegion region = regions.get(j);
                for (int k = 0; k < region.nodes.size(); ++k) {
                    Node node = region.nodes.get(k);
                    // The count tells the reader how many pairs follow for this node.
                    os.writeInt(node.neighbors.size());
                    for (int jj = 0; jj < node.neighbors.size(); ++jj) {
                        Pair<Node, EdgeProperty> neighbor = node.neighbors.get(jj);
                        os.writeObject(neighbor.first);
                        os.writeObject(neighbor.second);
                    }
                }
            }
        }
        os.flush();
    }
    
    @SuppressWarnings("unchecked")
    public static SparseArray<ArrayList<LBSRegion>> readRegions(ObjectInputStream oi) throws IOException, ClassNotFoundException {
        SparseArray<ArrayList<LBSRegion>> allRegions = new SparseArray<ArrayList<LBSRegion>>();
        int numArea = oi.readInt();
        for (int i = 0; i < numArea ; ++i) {
            int area = oi.readInt();
            ArrayList<LBSRegion> allAreaRegions  = (ArrayList<LBSRegion>)oi.readObject();
            allRegions.put(area,allAreaRegions);
        }
        Log.v("test", "allRegions sparseArray read");
        // Iterates the SparseArray by index, which follows ascending key order just as the
        // writer's table did, so the sections line up.
        for (int i = 0; i < allRegions.size(); ++i) {
            ArrayList<LBSRegion> regions = allRegions.valueAt(i);
            for (int j = 0; j < regions.size(); ++j) {
                regions.get(j).lbsRegionLinks = (ArrayList<LBSRegionLink>) oi.readObject();
            }
        }
        Log.v("test", "lbsRegionLinks read");
        for (int i = 0; i < allRegions.size(); ++i) {
            ArrayList<LBSRegion> regions = allRegions.valueAt(i);
            for (int j = 0; j < regions.size(); ++j) {
                LBSRegion region = regions.get(j);
                for (int k = 0; k < region.nodes.size(); ++k) {
                    Node node = region.nodes.get(k);
                    int numNeighbor = oi.readInt();
                    node.neighbors = new ArrayList<Pair<Node, EdgeProperty>>();
                    for (int jj = 0; jj < numNeighbor; ++jj) {
                        Node neighborNode = (Node)oi.readObject();
                        EdgeProperty neighborEdgeProperty = (EdgeProperty)oi.readObject();
                        Pair<Node, EdgeProperty> neighbor = new Pair<Node, EdgeProperty>(neighborNode, neighborEdgeProperty);
                        node.neighbors.add(neighbor);
                    }
                }
            }
        }
        Log.v("test", "neighbors read");
        return allRegions;
    }
    
    @SuppressWarnings("unused")
    private void saveRegions(String outFile) {
        ObjectOutputStream oo;
        try {
            oo = new ObjectOutputStream(new FileOutputStream(new File(outFile)));
            writeRegions(oo);
            oo.close();
            android.util.Log.v("test", "save regions finished");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the squared distance; callers take the square root themselves, as
     * linkAndAddNewNodeToRegionNodes does.
     */
    private float squareDis(float x1,float y1,float x2,float y2){
        return (x1 - x2) * (x1 - x2)+ (y1 - y2) * (y1 - y2);
    }
}
