/*
 * Holds one server command's URL, type, extract flag, port, host, headers and content, all set
 * once in the constructor. When the content mentions both "code" and "msg", the constructor scans
 * it line by line for "code:" and "msg:" entries. getCode turns the stored code text into an int,
 * and toString joins the fields into one string.
 */
package tv.danmaku.ijk.media.player;

public final class IjkServerCmd {

    private String serverUrl;
    private int mCmdType;
    private int mExtract;
    private String mCmdContent;
    private String code;
    private String msg;
    private int serverPort;
    private int serverHost;
    private String mCmdHeaders;

    public IjkServerCmd(String serverUrl, int cmdType, int extract, String cmdContent, int serverPort, int serverHost, String cmdHeaders){
        this.serverUrl = serverUrl;
        mCmdType = cmdType;
        mExtract = extract;
        mCmdContent = cmdContent;
        // Pull "code:" and "msg:" values out of the line-based command content
        if(mCmdContent != null && mCmdContent.contains("code") && mCmdContent.contains("msg")){
            // Splitting on either character means "\r\n" endings leave empty entries, which match
            // neither branch and are skipped.
            String [] databases = mCmdContent.split("\n|\r");
            for (String var : databases) {
                if(var.contains("code:")){
                    // Takes the text after the last colon, so "code: 200" gives "200". A later
                    // code line overwrites an earlier one, and a line holding both keys counts
                    // only as code.
                    code = var.substring(var.lastIndexOf(":") + 1).trim();
                }else if(var.contains("msg:")){
                    // Takes the text after the last "msg:", so "msg: err: x" gives "err: x".
                    msg = var.substring(var.lastIndexOf("msg:") + 4).trim();
                }
            }
        }
        this.serverPort = serverPort;
        this.serverHost = serverHost;
        this.mCmdHeaders = cmdHeaders;
    }

    public int getCode() {
        // Stays -1 when no code line was found or the text is not an integer, such as "20x".
        int res = -1;
        if(code != null) {
            try {
                res = Integer.parseInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();
        // Code and msg are left out because they are already in the content.
        msg.append("serverUrl=").append(serverUrl)
           .append("<|>cmdType=").append(mCmdType)
           .append("<|>extract=").append(mExtract)
           .append("<|>serverPort=").append(serverPort)
           .append("<|>serverHost=").append(serverHost)
           .append("<|>cmdHeaders=").append(mCmdHeaders)
           .append("<|>cmdContent=").append(mCmdContent);
        return msg.toString();
    }

    public String getMsg() {
        return msg;
    }

    public int getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getmCmdContent() {
        return mCmdContent;
    }

    public String getmCmdHeaders() {
        return mCmdHeaders;
    }

    public int getmCmdType() {
        return mCmdType;
    }

    public int getmExtract() {
        return mExtract;
    }
}
