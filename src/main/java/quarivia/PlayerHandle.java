package quarivia;

/** An audio line of a call. */
public class PlayerHandle
{
    public void close(boolean flag)
    {
    }
}
