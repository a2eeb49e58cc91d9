/*
 * Scores each point of a stored magnetic map against incoming readings and carries a running score
 * per point from one reading to the next. The constructor loads the map points and their neighbor
 * lists from two text files, sizes three score tables to the map and seeds the running scores with
 * 1. Each inputMagData call rates every map point against one reading and multiplies that rating
 * by the best previous running score among the point's neighbors, so a point stays high only if a
 * chain of high-scoring neighbors leads to it. run then collects the highest running scores into
 * the result that getResult returns, and clearHistory restarts the chain.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.DebugTool;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.FileManager;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.TxtTool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * CrfAlgo类是基于条件随机场的匹配算法的实现类
 * 用 {@code inputMagData()} 更新粒子群
 * 接下来用 {@code run()} 导出最有可能的位置
 * 再使用 {@code getResult()} 获取最终结果
 */

@SuppressWarnings("Duplicates")

public class CrfAlgo {
    private static final String tag = "MyCrfAlgo";

    private static double sigma = 1;

    /**
     * Upper bound on how many map points genResultLocation keeps; the queue is sized one above it
     * so it can take one extra entry before its smallest is dropped.
     */
    private final static int topPotentialNum = 150;

    private static final double bigClusterSizePercentage = 0.5;
    private static final int numOfNeighborForCluster = 10;

    /**
     * Entry i holds the map indices whose previous running scores may feed point i, read line by
     * line from neighbor.txt. Line i is taken to belong to map point i, so the file needs at least
     * as many lines as the map, and only valid map indices.
     */
    private List<ArrayList<Integer>> neighborMap = new ArrayList<>();
    private List<MagData> heatmap;

    /**
     * Rescaling bounds for the running scores, checked after each update to keep repeated
     * multiplication inside the range of a double.
     */
    private static final double potentialLargestNum = 1e100;
    private static final double potentialSmallestNum = 1e-100;

    /**
     * Running score per map point after the latest reading; lastTotalPotentialTable feeds the next
     * reading, and curPotentialTable holds only the latest reading's per-point rating.
     */
    private Table curTotalPotentialTable = null;
    private Table lastTotalPotentialTable = null;
    private Table curPotentialTable = null;

    /**
     * Output holder; each run replaces topTotalPotentialPos with a new list.
     */
    public class CrfResult {
        public Position resultPos = null;
        public List<Position> topTotalPotentialPos = null;

        public List<Position> topCurPotentialPos = null;
    }

    private CrfResult crfResult = new CrfResult();

    /**
     * 返回{@code crfAlgo}计算结果
     * @return {@code CrfResult}对象
     */
    public CrfResult getResult() {
        return crfResult;
    }


    /**
     * Fixed-size score array indexed by map position; an index outside the size given at
     * construction throws.
     */
    private class Table {
        private double[] table;       // each number of id

        public Table(int size) {
            table = new double[size];
        }

        public void set(int id, double num) {
            table[id] = num;
        }

        public double get(int id) {
            return table[id];
        }
    }

    // 构造函数
    public CrfAlgo() {
        // The map must load first, because its size sets the size of every table below.
        initHeatmap();
        calculateNeighborMap();
        curPotentialTable = new Table(heatmap.size());
        curTotalPotentialTable = new Table(heatmap.size());
        lastTotalPotentialTable = new Table(heatmap.size());
        // Seeding with 1 makes the first reading's running score equal to its own rating, since
        // the neighbor maximum is then 1.
        for (int i = 0; i < heatmap.size(); i++) {
            lastTotalPotentialTable.set(i, 1);
            curTotalPotentialTable.set(i, 1);
        }
    }


    public void inputMagData(MagData data) {
        DebugTool.printLog(tag, data.toString());

        // 1. 更新 curPotentialTable
        for (int i = 0; i < heatmap.size(); i++) {
            MagData mapData = heatmap.get(i);

            double diff = getDiff(data, mapData);

            double potential = getPotential(diff);

            curPotentialTable.set(i, potential);
        }

        // 2. 更新 curTotalPotentialTable
        double maxCurTotalPotential = Double.MIN_VALUE;
        // For point i, take the best previous running score among its neighbors and multiply in
        // the new rating. For neighbors with previous scores 0.5 and 2 and a rating of 0.25, the
        // new score is 2 × 0.25 = 0.5. A point with an empty neighbor list keeps Double.MIN_VALUE
        // as its maximum, so its score falls to nearly zero.
        for (int i = 0; i < heatmap.size(); i++) {
            double maxLastPotential = Double.MIN_VALUE;
            for (int neighborIndex : neighborMap.get(i)) {                  // iterate each neighbor
                maxLastPotential = Math.max(lastTotalPotentialTable.get(neighborIndex), maxLastPotential);
            }

            double curPotential = curPotentialTable.get(i);

            double curTotalPotential = maxLastPotential * curPotential;
            curTotalPotentialTable.set(i, curTotalPotential);


            maxCurTotalPotential = Math.max(maxCurTotalPotential, curTotalPotential);
        }
        DebugTool.printLog(tag, "maxCurTotalPotential: " + maxCurTotalPotential);

        // 3.防止势之乘爆
        boolean isLargeOverFlow = maxCurTotalPotential > potentialLargestNum;
        // Dividing every score by the same constant keeps their order, so the ranking in run is
        // unchanged; a maximum of 1e-101 becomes 0.1 after dividing by 1e-100. Only the maximum is
        // tested, so much smaller scores can still reach zero.
        boolean isSmallUnderFlow = maxCurTotalPotential < potentialSmallestNum;
        if (isSmallUnderFlow) {
            DebugTool.printLog(tag, "potentialTooSmall, re-scale");
            for (int i = 0; i < heatmap.size(); i++) {
                curTotalPotentialTable.set(i, curTotalPotentialTable.get(i) / potentialSmallestNum);
            }
        } else if (isLargeOverFlow) {
            DebugTool.printLog(tag, "potentialTooLarge, re-scale");
            for (int i = 0; i < heatmap.size(); i++) {
                curTotalPotentialTable.set(i, curTotalPotentialTable.get(i) / potentialLargestNum);
            }
        }

        // 4. 将 curTotalPotentialTable, 拷贝到 lastTotalPotentialTable
        for (int i = 0; i < heatmap.size(); i++) {
            // Scores are written to the current table and copied here only after the full pass.
            // That way every point in step 2 reads neighbor scores from the previous reading,
            // never ones already updated in this pass.
            lastTotalPotentialTable.set(i, curTotalPotentialTable.get(i));
        }
    }

    public void run() {
        genResultLocation();
    }

    private void genResultLocation() {
        // Min-heap ordered by running score, so its head is always the weakest of the kept
        // candidates.
        PriorityQueue<Integer> queue = new PriorityQueue<>(topPotentialNum + 1, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return Double.compare(curTotalPotentialTable.get(o1), curTotalPotentialTable.get(o2));
            }
        });

        // 1. 找到概率最大的一些粒子
        for (int i = 0; i < heatmap.size(); i++) {
            // Each index is added, and once the queue holds one more than the limit its smallest
            // is removed. This leaves the highest running scores; if the map has fewer points than
            // the limit, all of them are kept.
            queue.add(i);
            if (queue.size() == topPotentialNum + 1) {
                queue.poll();
            }
        }
        List<Position> topTotalPotentialPos = new ArrayList<>();

        // Iterating a PriorityQueue follows the heap layout, so positions come out unsorted, and
        // ties are resolved arbitrarily.
        for (int index : queue)
            topTotalPotentialPos.add(heatmap.get(index).getMagPosition());

        crfResult.topTotalPotentialPos = topTotalPotentialPos;

        DebugTool.printLog(tag, "Got topTotalPotentialPos.size() " + topTotalPotentialPos.size());
    }

    public void clearHistory() {
        DebugTool.printLog(tag, "invoke {@code clearHistory()}");
        // Resetting both running tables to 1 makes the next reading score each point by its own
        // rating alone, as right after construction.
        for (int i = 0; i < heatmap.size(); i++) {
          lastTotalPotentialTable.set(i, 1);
          curTotalPotentialTable.set(i, 1);
        }
    }

    /**
     * Each line of heatmap.txt holds seven space-separated fields: three field components, a
     * fourth value, longitude, latitude and an area id. A bad number or too few fields throws, the
     * exception is logged, and the map keeps the points read before that line.
     */
    private void initHeatmap() {
        heatmap = new ArrayList<>();

        try {
            String fileName = FileManager.getHeatmapFolder() + "/heatmap.txt";

            TxtTool txtTool = new TxtTool(fileName, TxtTool.TxtMode.read);

            List<String> lines = txtTool.getAllLinesInFile();

            for (String line : lines) {
                String[] data = line.split(" ");

                double intensity = Double.parseDouble(data[0]);
                double vertical = Double.parseDouble(data[1]);
                double horizontal = Double.parseDouble(data[2]);
                double magValue3 = Double.parseDouble(data[3]);

                double lon = Double.parseDouble(data[4]);
                double lat = Double.parseDouble(data[5]);

                String areaId = data[6];

                MagData magData = new MagData(intensity, vertical, horizontal, magValue3, 0L, 0);

                Position pos = new Position(lon, lat);
                pos.setAreaId(areaId);
                magData.setMagPosition(pos);

                heatmap.add(magData);
            }

            DebugTool.printLog(tag, "heatmap.size(): " + heatmap.size());
        } catch (Exception e) {
            DebugTool.printLog(tag, "Error in {@code initHeatmap()}: " + e.getMessage());
            e.printStackTrace();
        }

    }

    private void calculateNeighborMap() {
        String fileName = FileManager.getHeatmapFolder() + "/neighbor.txt";
        try {
            TxtTool txtTool = new TxtTool(fileName, TxtTool.TxtMode.read);
            List<String> lines = txtTool.getAllLinesInFile();

            for (String line : lines) {
                String[] terms = line.split(" ");
                ArrayList<Integer> oneLineNeighbors = new ArrayList<>();
                // Empty tokens from repeated spaces are skipped so they never reach
                // Integer.parseInt.
                for (String index : terms) {
                    if (index.isEmpty()) continue;
                    oneLineNeighbors.add(Integer.parseInt(index));
                }
                neighborMap.add(oneLineNeighbors);
            }
            DebugTool.printLog(tag, "neighborMap.size(): " + neighborMap.size());
        } catch (Exception e) {
            DebugTool.printLog(tag, "Error in {@code calculateNeighborMap()}: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns a distance into a rating in (0, 1]: distance 0 gives 1 and distance 3 gives 0.25, so
     * closer matches rate higher.
     */
    private static double getPotential(double diff) {
          return 1 / (Math.abs(diff) + 1);

    }

    /**
     * Euclidean distance over intensity, vertical and horizontal only; the fourth value is not
     * compared. Differences of 3, 4 and 0 give 5, which getPotential turns into 1/6.
     */
    private static double getDiff(MagData data1, MagData data2) {
        double diff = 0;

        diff += Math.pow(data1.getIntensity() - data2.getIntensity(), 2);
        diff += Math.pow(data1.getVertical() - data2.getVertical(), 2);
        diff += Math.pow(data1.getHorizontal() - data2.getHorizontal(), 2);

        diff = Math.sqrt(diff);

        return diff;

    }
}
