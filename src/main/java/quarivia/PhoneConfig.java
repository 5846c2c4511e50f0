package quarivia;

/** The settings store: engine.config and engine.settings are one PhoneConfig. */
public class PhoneConfig
{
    public String serveraddr;
    public int    serverport;
    public String proxyaddr;
    public int    proxyport;
    public String serverdomainandport;
    public int    asyncneedproxyauthui;
    public long   asynccfgsave;
}
