package cn.torrazo.msmi;

/**
 * Stand-in for the missing MSMI_Config of the chat library: where the chat server listens.
 */
public class MSMI_Config {

    public final String host;
    public final int port;
    public final boolean ssl;   // true: TLS through the JVM's default SSLSocketFactory

    public MSMI_Config(String host, int port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }
}
