package com.dalbemex.danke.reminder.upgrade;

/**
 * The app upgrade described by the server's upgrade.xml, downloaded as an "app" file.
 */
public class UpgradeVO extends AbstractDownloadObj {
    private static final long serialVersionUID = 1L;

    private String name;
    public String packageName;
    public String versionName;
    public int versionCode;
    public String iconUrl;
    public long fileLength;
    public String fileUrl;
    public String upgradeContent;

    /**
     * @param name the app's name, shown for the download
     */
    public UpgradeVO(String name) {
        super("app", null, null);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
