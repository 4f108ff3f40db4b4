package net.java.truelicense.core;

public class License {
    public javax.security.auth.x500.X500Principal getHolder() { return null; }
    public String getInfo() { return null; }
    public java.util.Date getNotAfter() { return null; }
}
