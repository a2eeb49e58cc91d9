/*
 * Groups positions by density and returns each cluster as a set of indices into data. Neighbour
 * lists come from comparing every pair of points. Points with at least minPts neighbours are core
 * points, and clusters grow breadth-first from each unvisited core point.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class DBScan {

	public static List<Set<Integer>> getClusters(List<Position> data, double eps, int minPts) {
		// 1 - set points' types

		ArrayList<Integer> neighbors[] = new ArrayList[data.size()];
		for (int p = 0; p < data.size(); p++) {
			neighbors[p] = new ArrayList<Integer>();
			Position pp = data.get(p);
			for (int n = 0; n < data.size(); n++) {
				double dist = pp.dist(data.get(n));
				// Distances within 0.000001 of eps also count, so a point at eps is not lost to
				// rounding.
				if (dist < eps || Math.abs(dist - eps) < 0.000001)
					neighbors[p].add(n);
			}
		}

		Set<Integer> coreSet = new HashSet<Integer>();
		Set<Integer> borderSet = new HashSet<Integer>();
		Set<Integer> noiseSet = new HashSet<Integer>();

		for (int p = 0; p < data.size(); p++) {
			if (neighbors[p].size() >= minPts) {
				coreSet.add(p);
			}
		}

		for (int p = 0; p < data.size(); p++) {
			if (coreSet.contains(p))
				continue;
			// A non-core point next to any core point is a border point; otherwise it is noise.
			boolean isNoise = true;
			for (Integer a : neighbors[p]) {
				if (coreSet.contains(a)) {
					borderSet.add(p);
					isNoise = false;
					break;
				}
			}
			if (isNoise)
				noiseSet.add(p);
		}

		// 2 - cluster core points

		List<Set<Integer>> retClusters = new ArrayList<Set<Integer>>();
		boolean visited[] = new boolean[data.size()];

		for (int p = 0; p < data.size(); p++) {
			if (coreSet.contains(p) && !visited[p]) {
				Set<Integer> curCluster = new HashSet<Integer>();
				Queue<Integer> pointQueue = new LinkedBlockingQueue<Integer>();
				pointQueue.add(p);
				visited[p] = true;
				while (!pointQueue.isEmpty()) {
					int cp = pointQueue.poll();
					curCluster.add(cp);
					// Border points join the cluster but are not expanded; visited is shared
					// across clusters, so a border point reachable from two clusters goes only to
					// the first.
					if (!coreSet.contains(cp))
						continue;
					ArrayList<Integer> neighborsLst = neighbors[cp];
					for (int a : neighborsLst) {
						if (!visited[a]) {
							pointQueue.add(a);
							visited[a] = true;
						}
					}
				}
				retClusters.add(curCluster);
			}

		}
		// Noise points are in no returned cluster.
		return retClusters;
	}
}
