package quarivia;

/** What the stop and exit tasks act on: the API object and the SIP stack. */
public class SipStackHolder
{
    public Quarivia     phone;
    public PhoneSession core;
}
