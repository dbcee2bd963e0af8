/*
 * Wrapper that sends a list of device codes to another phone as one object.
 */
package us.renlavex.tasker.models.share;

import com.example.broadlinksdkdemo.CodeInfo;

import java.util.List;

public class ShareCodeList {
    public List<CodeInfo> codeList;

    public ShareCodeList() { }

    public ShareCodeList(List<CodeInfo> codeList) {
        this.codeList = codeList;
    }
}
