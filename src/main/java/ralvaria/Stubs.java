/*
 * Holds a single static method whose body does nothing.
 */
package ralvaria;

public final class Stubs {
  
  protected static void noOp(){}

}
