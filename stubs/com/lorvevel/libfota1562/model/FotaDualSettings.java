// Stand-in for the device maker's SDK (not to be had): how an earbud pair's FOTA runs.
package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.PartitionType;

public class FotaDualSettings {
    public int batteryThreshold;
    public PartitionType partitionType = PartitionType.Fota;
    public FotaDualActionEnum actionEnum = FotaDualActionEnum.StartFota;
    public int slidingWindow;
    public int programInterval;
}
