// Stand-in for the device maker's SDK (not to be had): what an earbud pair's FOTA can do next.
package com.lorvevel.libfota1562.constant;

public enum FotaDualActionEnum {
    StartFota,
    RestoreNewFileSystem,
    TwsCommit,
    UpdateNvr
}
