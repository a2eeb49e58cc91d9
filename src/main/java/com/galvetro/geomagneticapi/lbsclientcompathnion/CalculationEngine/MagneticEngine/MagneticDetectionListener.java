package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.MagneticEngine;

import com.galvetro.geomagneticapi.lbsclientcompathnion.model.GravityData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.model.MagneticData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.List;

/**
 * Callbacks for the magnetic engine. Sensor pairs arrive through the first method, and the others
 * deliver candidate lists and the final position, some with the timestamp of their update.
 */
public interface MagneticDetectionListener {
    /**
     * 当收到磁场与重力传感器数据时调用。
     *
     * @param magneticData 一次采样数据点
     * @param gravity 对应的重力数据
     */
    void onGotMagneticAndGravityData(MagneticData magneticData, GravityData gravity);

    /**
     * 返回总势最高的一组候选位置。
     *
     * @param topPotentialPos
     * @param updatedTimeStamp
     */
    void onTopTotalPotentialPos(List<Position> topPotentialPos, long updatedTimeStamp);

    /**
     * 返回当前势最高的一组候选位置。
     *
     * @param topPotentialPos
     */
    void onTopCurPotentialPos(List<Position> topPotentialPos);

    /**
     * 输出用户自身的定位结果坐标。
     *
     * @param resultPos
     * @param updatedTimeStamp
     */
    void onResultPosition(Position resultPos, long updatedTimeStamp);
}
