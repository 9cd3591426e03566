package nxt;

public final class Constants {

  public static final boolean ISTESTNET = Boolean.parseBoolean(FreeBird.getStringProperty("fb.isTestnet"));

  /** The node's HTTP API. */
  public static final String APIURL = FreeBird.getStringProperty("fb.apiUrl");
  public static final String NODEURL = FreeBird.getStringProperty("fb.nodeUrl");

  public static final String ASSET = FreeBird.getStringProperty("fb.asset");
  public static final String RECIPIENT = FreeBird.getStringProperty("fb.recipient");
  /** The block sync starts after this height. */
  public static final int BEGIN = FreeBird.getIntProperty("fb.beginHeight");

  /** 2018-01-01T00:00:00Z, the ARDOR epoch, in milliseconds. */
  public static final long EPOCH_BEGINNING = 1514764800000L;

  private Constants() {} // never

}
