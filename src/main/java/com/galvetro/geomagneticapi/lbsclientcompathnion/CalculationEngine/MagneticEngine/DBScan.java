/*
 * Groups positions into density-based clusters. It first lists every point's neighbors within eps
 * by comparing all pairs, then marks points with at least minPoints neighbors as core. Each
 * cluster is grown breadth-first from a not-yet-visited core point. Only core points extend a
 * cluster, so a non-core point joins the first cluster that reaches it, and points no core point
 * reaches appear in no cluster.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class DBScan {
    /**
     * DBSCan算法是基于密度的聚类算法
     * 此方法用于得到聚类结果
     *
     *
     * @param positionList 聚类对象的数组
     * @param eps epsilon邻域中的最大半径
     * @param minPoints 要在一个邻域中集群的最小点数
     * @return 由DBSCAN算法指定的集群（称为中心或核心的{@code minPoints}或更多个点的邻域）。
     */
    public static List<Set<Integer>> getClusters(List<Position> positionList, double eps, int minPoints) {
        // Neighbor lists are indexed like positionList. Each point lists itself at distance 0, so
        // minPoints counts the point itself.
        List<Integer>[] neighbors = new ArrayList[positionList.size()];


        // 1. 查询每一个点eps半径内的邻居
        for (int index = 0; index < positionList.size(); index++) {
            neighbors[index] = new ArrayList<>();

            Position point = positionList.get(index);

            for (int otherIndex = 0; otherIndex < positionList.size(); otherIndex++) {
                Position otherPoint = positionList.get(otherIndex);

                double distance = point.dist(otherPoint);

                // The 1e-6 tolerance also admits points lying at exactly eps despite rounding.
                if (distance < eps || Math.abs(distance - eps) < 1e-6) {               // 相邻
                    neighbors[index].add(otherIndex);
                }

            }
        }



        // 2. 初始化 核心点集、边界点集和离群点集
        Set<Integer> corePointsIndexSet = new HashSet<>();
        Set<Integer> borderPointIndexSet = new HashSet<>();
        Set<Integer> outlierPointIndexSet = new HashSet<>();

        // 3. 找核心点集
        for (int index = 0; index < positionList.size(); index++)
            if (neighbors[index].size() >= minPoints)
                corePointsIndexSet.add(index);

        // 4. 找边界点集和离群点集
        for (int index = 0; index < positionList.size(); index++) {
            // 对于每一个点，如果它不是核心点，且它的邻居有至少一个核心点，那么这个点就是边界点。
            // 我们只用遍历非核心点集即可
            if (corePointsIndexSet.contains(index)) continue;

            boolean isBorderPoint = false;
            for (int neighborIndex : neighbors[index]) {
                if (corePointsIndexSet.contains(neighborIndex)) {
                    isBorderPoint = true;
                    borderPointIndexSet.add(index);
                    break;
                }
            }

            // 如果一个非边界点也非核心点，那么这个点是离群点
            if (!isBorderPoint) {
                outlierPointIndexSet.add(index);
            }
        }

        // 5. 从核心点出发按邻居关系广度优先扩展成簇
        List<Set<Integer>> clusterList = new ArrayList<>();
        boolean isVisited[] = new boolean[positionList.size()];
        // With eps 1 and minPoints 3, take points at 0, 1, 2 and 10 along a line. Their neighbor
        // counts are 2, 3, 2 and 1, so only point 1 is core, 0 and 2 join its cluster {0, 1, 2},
        // and 10 is left out. Clusters come out in the order of the core point that starts them.
        for (int index = 0; index < positionList.size(); index++) {
            if (!corePointsIndexSet.contains(index)) continue;
            if (isVisited[index]) continue;

            // BFS: 将可相互到达的点分为同一簇
            Set<Integer> cluster = new HashSet<>();
            Queue<Integer> queue = new LinkedBlockingQueue<>();
            queue.add(index);
            // Marking a point when it is queued stops it from being queued twice, and a point
            // reachable from two clusters stays with the first.
            isVisited[index] = true;
            while (!queue.isEmpty()) {
                int curIndex = queue.poll();
                cluster.add(curIndex);
                if (!corePointsIndexSet.contains(curIndex)) continue;

                for (int neighborIndex : neighbors[curIndex]) {
                    if (!isVisited[neighborIndex]) {
                        queue.add(neighborIndex);
                        isVisited[neighborIndex] = true;
                    }
                }
            }
            clusterList.add(cluster);
        }

        return clusterList;
    }
}
