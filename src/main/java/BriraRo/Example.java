/*
 * Prints the result of Coffe.sh for each command-line argument, one line per argument.
 */
package BriraRo;

public class Example {
   public static void main(String[] args) {
      for (String arg : args) {
         System.out.println(Coffe.sh(arg));
      }
   }
}
