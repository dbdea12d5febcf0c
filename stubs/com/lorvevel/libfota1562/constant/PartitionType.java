// Stand-in for the device maker's SDK (not to be had): the partition an image is written to.
package com.lorvevel.libfota1562.constant;

public enum PartitionType {
    Fota,
    FileSystem
}
