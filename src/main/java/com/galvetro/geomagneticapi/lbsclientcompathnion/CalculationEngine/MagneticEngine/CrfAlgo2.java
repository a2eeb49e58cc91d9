/*
 * Runs the same neighbor-chained scoring as the double-based matcher, but in float, with map
 * values parsed as floats. The constructor reads heatmap.txt and neighbor.txt, sizes the score
 * tables to the map and seeds the running scores with 1. inputMagData rates every map point
 * against one reading and multiplies that rating by the best previous running score among the
 * point's neighbors. run keeps the highest running scores as positions for getResult, and
 * clearHistory resets the chain.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagData2;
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

public class CrfAlgo2 {
    private static final String tag = "MyCrfAlgoFloat";

    /**
     * Public and static, so a change by any caller applies to every instance at its next run;
     * genResultLocation sizes its queue from the value at that time.
     */
    public static int topPotentialNum = 200;

    /**
     * Entry i lists the map indices feeding point i, one line of neighbor.txt per map point. Each
     * listed index must be a valid map index, and the list needs an entry for every map point.
     */
    private List<ArrayList<Integer>> neighborMap = new ArrayList<>();
    private List<MagData2> heatmap;

    /**
     * Bounds sit well inside float range (largest finite value about 3.4e38), so a rescaled table
     * stays far from overflow and from zero.
     */
    private static final float potentialLargestNum = 1e20f;
    private static final float potentialSmallestNum = 1e-20f;

    /**
     * Running scores after the latest reading, the previous reading's copy of them, and the latest
     * per-point rating alone.
     */
    private Table curTotalPotentialTable = null;
    private Table lastTotalPotentialTable = null;
    private Table curPotentialTable = null;

    /**
     * Holder that run fills; topTotalPotentialPos is a new list on each run.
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
     * Float score array indexed by map position, with its size fixed at construction.
     */
    private class Table {
        private float[] table;       // each number of id

        public Table(int size) {
            table = new float[size];
        }

        public void set(int id, float num) {
            table[id] = num;
        }

        public float get(int id) {
            return table[id];
        }
    }

    // 构造函数
    public CrfAlgo2() {
        // The map must load before the tables, because its size sets their length.
        initHeatmap();
        calculateNeighborMap();
        curPotentialTable = new Table(heatmap.size());
        curTotalPotentialTable = new Table(heatmap.size());
        lastTotalPotentialTable = new Table(heatmap.size());
        // Starting at 1 means the first reading's running score is just its rating.
        for (int i = 0; i < heatmap.size(); i++) {
            lastTotalPotentialTable.set(i, 1);
            curTotalPotentialTable.set(i, 1);
        }
    }


    public void inputMagData(MagData2 data) {
        DebugTool.printLog(tag, data.toString());

        // 1. 更新 curPotentialTable
        for (int i = 0; i < heatmap.size(); i++) {
            MagData2 mapData = heatmap.get(i);

            float diff = getDiff(data, mapData);

            float potential = getPotential(diff);

            curPotentialTable.set(i, potential);
        }

        // 2. 更新 curTotalPotentialTable
        float maxCurTotalPotential = Float.MIN_VALUE;
        // New score = best neighbor score from the previous reading × new rating. For neighbor
        // scores 0.5 and 2 and a rating of 0.25, that gives 0.5. An empty neighbor list leaves
        // Float.MIN_VALUE (about 1.4e-45) as the maximum.
        for (int i = 0; i < heatmap.size(); i++) {
            float maxLastPotential = Float.MIN_VALUE;
            for (int neighborIndex : neighborMap.get(i)) {                  // iterate each neighbor
                maxLastPotential = Math.max(lastTotalPotentialTable.get(neighborIndex), maxLastPotential);
            }

            float curPotential = curPotentialTable.get(i);

            float curTotalPotential = maxLastPotential * curPotential;
            curTotalPotentialTable.set(i, curTotalPotential);


            maxCurTotalPotential = Math.max(maxCurTotalPotential, curTotalPotential);
        }
        DebugTool.printLog(tag, "maxCurTotalPotential: " + maxCurTotalPotential);

        // 3.防止势之乘爆
        boolean isLargeOverFlow = maxCurTotalPotential > potentialLargestNum;
        // Scaling all scores by one constant keeps their order. A maximum of 1e-21 becomes 0.1
        // after dividing by 1e-20.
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
            // Copying only after the whole pass keeps step 2 reading previous-reading scores for
            // every point.
            lastTotalPotentialTable.set(i, curTotalPotentialTable.get(i));
        }
    }

    public void run() {
        genResultLocation();
    }

    private void genResultLocation() {
        // Min-heap by running score, so polling removes the weakest kept candidate.
        PriorityQueue<Integer> queue = new PriorityQueue<>(topPotentialNum + 1, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return Float.compare(curTotalPotentialTable.get(o1), curTotalPotentialTable.get(o2));
            }
        });

        // 1. 找到概率最大的一些粒子
        for (int i = 0; i < heatmap.size(); i++) {
            // Dropping the smallest whenever the size exceeds the limit by one leaves the top
            // topPotentialNum scores, or every point if the map is smaller.
            queue.add(i);
            if (queue.size() == topPotentialNum + 1) {
                queue.poll();
            }
        }
        List<Position> topTotalPotentialPos = new ArrayList<>();

        // Heap iteration order is not sorted by score.
        for (int index : queue)
            topTotalPotentialPos.add(heatmap.get(index).getMagPosition());

        crfResult.topTotalPotentialPos = topTotalPotentialPos;

        DebugTool.printLog(tag, "Got topTotalPotentialPos.size() " + topTotalPotentialPos.size());

    }

    public void clearHistory() {
        DebugTool.printLog(tag, "invoke {@code clearHistory()}");
        // After the reset, the next reading ranks points by its own rating only.
        for (int i = 0; i < heatmap.size(); i++) {
            lastTotalPotentialTable.set(i, 1);
            curTotalPotentialTable.set(i, 1);
        }
    }

    /**
     * Fields per line: three components, a fourth value, longitude, latitude, area id. Any parse
     * error is logged, and the points read so far are kept.
     */
    private void initHeatmap() {
        heatmap = new ArrayList<>();

        try {
            String fileName = FileManager.getHeatmapFolder() + "/heatmap.txt";

            TxtTool txtTool = new TxtTool(fileName, TxtTool.TxtMode.read);

            List<String> lines = txtTool.getAllLinesInFile();

            for (String line : lines) {
                String[] data = line.split(" ");

                float intensity = Float.parseFloat(data[0]);
                float vertical = Float.parseFloat(data[1]);
                float horizontal = Float.parseFloat(data[2]);
                float magValue3 = Float.parseFloat(data[3]);

                double lon = Double.parseDouble(data[4]);
                double lat = Double.parseDouble(data[5]);

                String areaId = data[6];

                MagData2 magData = new MagData2(intensity, vertical, horizontal, magValue3, 0L, 0);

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
                // Skips empty tokens left by repeated spaces.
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
     * Rating in (0, 1]; distance 0 gives 1, distance 1 gives 0.5.
     */
    private static float getPotential(float diff) {
          return 1 / (Math.abs(diff) + 1);

    }

    /**
     * Distance over three components, squaring by multiplication in float; the fourth value is
     * ignored. Differences of 3, 4 and 0 give 5.
     */
    private static float getDiff(MagData2 data1, MagData2 data2) {
        float diff = 0;

        diff += (data1.getIntensity() - data2.getIntensity()) * (data1.getIntensity() - data2.getIntensity());
        diff += (data1.getVertical() - data2.getVertical()) * (data1.getVertical() - data2.getVertical());
        diff += (data1.getHorizontal() - data2.getHorizontal()) * (data1.getHorizontal() - data2.getHorizontal());

        diff = (float)Math.sqrt(diff);

        return diff;

    }
}
