package quarivia;

/** An audio line of a call. */
public class RecorderHandle
{
    public void close(boolean flag)
    {
    }
}
