package example;

/** A dependent bean: change what get() returns, recompile, press Enter. */
public class Name {
  public String get() {
    // Change this literal to see the reload at the next request.
    return "Weld";
  }
}
