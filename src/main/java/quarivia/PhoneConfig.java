package quarivia;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings store: key=value lines of the settings file in the data directory, then key=value
 * arguments of the command line, which win. engine.config and engine.settings are one PhoneConfig.
 */
public class PhoneConfig
{
    public static final String FILE_NAME            = "quarivia.cfg";

    public String              serveraddr           = "";
    public int                 serverport;
    public String              proxyaddr            = "";
    public int                 proxyport;
    public String              serverdomainandport  = "";
    public int                 asyncneedproxyauthui;
    public long                asynccfgsave;

    final Map<String, String>  values               = new TreeMap<String, String>();
    String                     dataDir              = "";

    /** Reads the settings file of the data directory (the datadir argument, else the working directory), then the arguments. */
    public PhoneConfig(String[] args)
    {
        Map<String, String> given = new TreeMap<String, String>();
        parse(String.join("\n", args), given);
        dataDir = given.containsKey("datadir") ? given.get("datadir") : System.getProperty("user.dir");
        try
        {
            parse(new String(Files.readAllBytes(new File(file()).toPath()), StandardCharsets.UTF_8), values);
        }
        catch (Exception e)
        {
            // no settings file yet
        }
        values.putAll(given);
        apply(this);
    }

    static void parse(String text, Map<String, String> into)
    {
        for (String line : text.split("\r?\n"))
        {
            int i = line.indexOf('=');
            if (i > 0 && !line.startsWith("#"))
            {
                into.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
            }
        }
    }

    public String file()
    {
        return new File(dataDir, FILE_NAME).getPath();
    }

    public synchronized String get(String key)
    {
        return values.get(key);
    }

    public synchronized void put(String key, String value)
    {
        values.put(key, value);
    }

    /** The settings file's text. */
    public synchronized String text()
    {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
        {
            b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return b.toString();
    }

    /** Each field of target that is a setting (not final, not transient) takes its value from the key that is its name in lower case. */
    public void apply(Object target)
    {
        for (Field f : target.getClass().getDeclaredFields())
        {
            String v = get(f.getName().toLowerCase(Locale.ROOT));
            if (v == null || Modifier.isFinal(f.getModifiers()) || Modifier.isTransient(f.getModifiers()))
            {
                continue;
            }
            try
            {
                Class<?> t = f.getType();
                if (t == String.class) f.set(target, v);
                else if (t == int.class) f.setInt(target, Integer.parseInt(v));
                else if (t == long.class) f.setLong(target, Long.parseLong(v));
                else if (t == boolean.class) f.setBoolean(target, v.equals("true") || v.equals("1"));
            }
            catch (Exception e)
            {
                System.err.println("bad setting " + f.getName() + "=" + v);
            }
        }
    }
}
