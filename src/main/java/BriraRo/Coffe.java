package BriraRo;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides a letter-shifting routine, sh, whose character and builder operations are not called
 * directly but go through method handles resolved at run time. The static initializer first fills
 * a table of small integers, then decrypts or XOR-decodes a set of strings, then copies them into
 * a symbol table of encoded member references. On first use, each wrapper such as toCharArray asks
 * bootstrap to turn a symbol entry into a ConstantCallSite. The nested Linkage class stores that
 * site, or the error from resolving it, in a per-wrapper cell, and later calls invoke the cached
 * target with invokeExact.
 */
public class Coffe {
   /**
    * Field types that bootstrap looks up by the number in the descriptor field of a field-access
    * entry.
    */
   private static Class[] classes;
   /**
    * Index and constant table used everywhere in place of literals; filled first by initInts.
    */
   private static int[] ints;
   /**
    * Decoded strings; slot ints[0] holds the separator bootstrap splits entries on, and the other
    * slots are copied into symbols.
    */
   private static String[] strings;
   /**
    * Encoded member references, indexed by the numeric name that each wrapper passes to bootstrap.
    */
   private static String[] symbols;

   static {
      // Order matters: initStrings and initSymbols index through ints, and initSymbols reads
      // strings, so each step needs the one before it.
      initInts();
      initStrings();
      initSymbols();
   }

   private static boolean equalsInt(int left, int right) {
      return left == right;
   }

   private static String decryptDes(String data, String key) {
      try {
         // The key is the MD5 digest of the key text cut down to ints[10] bytes, the length handed
         // to the DES key spec.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(
                  "MD5"
               )
               .digest(key.getBytes(StandardCharsets.UTF_8)), ints[10]),
            "DES"
         );
         Cipher cipher = Cipher.getInstance("DES");
         // ints[6] is 2, the value of Cipher.DECRYPT_MODE.
         cipher.init(ints[6], keySpec);
         return new String(
            cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8
         );
      } catch (Exception e) {
         // On any failure the error is printed and null is returned, so the string slot being
         // filled holds null.
         e.printStackTrace();
         return null;
      }
   }

   private static boolean lessThanInt(int left, int right) {
      return left < right;
   }

   private static boolean isNonZero(int value) {
      return value != 0;
   }

   // Resolves a call site from an encoded "owner, name, descriptor/type, kind" entry in symbols
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws IllegalAccessException, NoSuchMethodException {
      // The name argument is the decimal index of an entry in symbols, for example "0" from
      // toCharArray.
      try {
         // String.split treats the separator as a regular expression and yields the entry's
         // fields.
         String[] parts = symbols[Integer.parseInt(name)].split(strings[ints[0]]);
         Class owner = Class.forName(parts[ints[0]]);
         String memberName = parts[ints[3]];
         MethodHandle handle = null;
         // The kind comes from the length of the fourth field (ints[5] is 3), not from its
         // characters.
         int kind = parts[ints[5]].length();
         // Kinds up to 2 are method references whose third field is a method descriptor resolved
         // with this class's loader.
         if (lessOrEqualInt(kind, ints[6])) {
            MethodType methodType = MethodType.fromMethodDescriptorString(parts[ints[6]], Coffe.class.getClassLoader());
            // Kind 2 gives a virtual lookup; kinds 0 and 1 give a static one.
            if (equalsInt(kind, ints[6])) {
               handle = lookup.findVirtual(owner, memberName, methodType);
               "".length();
               if (" ".length() == 0) {
                  return null;
               }
            } else {
               handle = lookup.findStatic(owner, memberName, methodType);
            }

            "".length();
            if (null != null) {
               return null;
            }
         } else {
            // For fields the third field is a decimal index into classes rather than a descriptor.
            Class fieldType = classes[Integer.parseInt(parts[ints[6]])];
            if (equalsInt(kind, ints[5])) {
               handle = lookup.findGetter(owner, memberName, fieldType);
               "".length();
               if (((0x2f ^ 0x25 ^ (0x77 ^ 0x27)) & (165 + 77 - 105 + 81 ^ 70 + 107 - 49 + 0 ^ -" ".length())) < 0) {
                  return null;
               }
            } else if (equalsInt(kind, ints[7])) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
               "".length();
               if ((0x73 ^ 0x6e ^ (0xa6 ^ 0xbf)) <= "   ".length()) {
                  return null;
               }
            } else if (equalsInt(kind, ints[8])) {
               handle = lookup.findSetter(owner, memberName, fieldType);
               "".length();
               if (-(0x39 ^ 0x5e ^ (0x3e ^ 0x5d)) >= 0) {
                  return null;
               }
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // ConstantCallSite fixes the target, so a site resolved once never changes.
         return new ConstantCallSite(handle);
      } catch (Exception e) {
         // A failed lookup returns null, which Linkage.site then rejects with a ClassCastException
         // wrapped in a BootstrapMethodError.
         e.printStackTrace();
         return null;
      }
   }

   private static String decryptBlowfish(String data, String key) {
      try {
         // Unlike decryptDes, the full 16-byte MD5 digest is used as the Blowfish key.
         SecretKeySpec keySpec = new SecretKeySpec(
            MessageDigest.getInstance(
               "MD5"
            )
            .digest(key.getBytes(StandardCharsets.UTF_8)),
            "Blowfish"
         );
         Cipher cipher = Cipher.getInstance("Blowfish");
         // Same decrypt mode as in decryptDes.
         cipher.init(ints[6], keySpec);
         return new String(
            cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8
         );
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void initStrings() {
      // Each slot is filled by one of three decoders; the short words passed as second arguments
      // are the keys.
      strings = new String[ints[9]];
      strings[ints[0]] = decryptDes(
         "YwEYwZ7ncus=", "Sep"
      );
      strings[ints[3]] = xorDecode("LAYeJ0kEJwkPaCQAJxUJJRMNNF0BNSsNMhMNNF1ABU4yfBQ=", "Fgh");
      strings[ints[6]] = decryptDes(
         "GTWrcebRMbt3bD5e8ia0kkN6JbcSFFCCbFThL9eI8XLMqLhpM/GBooKK8GwLG72rxWsPxq0MMBGvNelpyfX6BQ==",
         "Build"
      );
      strings[ints[5]] = decryptBlowfish("tujgmvFUmRgv+4l0chLarOj7dYe8h4b1NLksR4DDstp7DURsUqGvKw==", "Upper");
      strings[ints[7]] = decryptDes(
         "pWVK4xiguUG4+GrFz3fAJxKY54hUdy4z0D3eDbDw/ISOlbH0pV+8UKe54BW6MQNTl5D1XA9DGm3Oc2rrmp/63w==",
         "Append"
      );
      strings[ints[8]] = xorDecode(
         "KQkXE10vCQ8VXRAcExsdJFIVHTArCRMzATEJGEhbajMiSAU1",
         "Chars"
      );
   }

   // Shifts every letter back by one position within its alphabet
   public static String sh(String input) {
      StringBuilder builder = new StringBuilder();
      // Reads the characters through a resolved call site rather than a direct method call.
      char[] chars = toCharArray(input);
      int length = chars.length;
      int index = ints[0];

      while (lessThanInt(index, length)) {
         char c = chars[index];
         // Only letters are shifted; any other character is appended unchanged.
         if (isNonZero(isLetter(c) ? 1 : 0)) {
            int base;
            if (isNonZero(isUpper(c) ? 1 : 0)) {
               // Uppercase letters use ints[1] as the start of their range; all other letters use
               // ints[2].
               base = ints[1];
               "".length();
               if (("   ".length() & ("   ".length() ^ -" ".length())) < 0) {
                  return null;
               }
            } else {
               base = ints[2];
            }

            // The offset from base drops by ints[3], which is 1, and floorMod wraps it into
            // 0..ints[4]-1; an offset of 0 gives floorMod(-1, ints[4]) = ints[4]-1, the last
            // position, while an offset of 5 gives 4.
            c = (char)(Math.floorMod(c - base - ints[3], ints[4]) + base);
         }

         appendChar(builder, c);
         "".length();
         index++;
         "".length();
         if ("   ".length() != "   ".length()) {
            return null;
         }
      }

      return buildString(builder);
   }

   private static void initSymbols() {
      // Entries are copied from strings; a bootstrap name matches a slot here, not a slot in
      // strings.
      symbols = new String[ints[8]];
      symbols[ints[3]] = strings[ints[3]];
      symbols[ints[7]] = strings[ints[6]];
      symbols[ints[6]] = strings[ints[5]];
      symbols[ints[5]] = strings[ints[7]];
      symbols[ints[0]] = strings[ints[8]];
      classes = new Class[ints[0]];
   }

   private static boolean lessOrEqualInt(int left, int right) {
      return left <= right;
   }

   // Base64-decodes the data and XORs it with the repeating key
   private static String xorDecode(String data, String key) {
      // The Base64 bytes are read as UTF-8 before XOR, so the key works on chars rather than
      // bytes.
      data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder builder = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = ints[0];
      char[] chars = data.toCharArray();
      int length = chars.length;
      int index = ints[0];

      while (lessThanInt(index, length)) {
         char c = chars[index];
         // Wrapping before use cycles the key: with a 3-char key, data positions 0, 1, 2, 3 use
         // key chars 0, 1, 2, 0; an empty key makes this modulo throw ArithmeticException.
         keyIndex %= keyChars.length;
         builder.append((char)(c ^ keyChars[keyIndex]));
         "".length();
         keyIndex++;
         index++;
         "".length();
         if (" ".length() > "   ".length()) {
            return null;
         }
      }

      return String.valueOf(builder);
   }

   private static void initInts() {
      // Eleven slots, filled from constant expressions; slots 3, 6 and 5 come from space-string
      // lengths and are 1, 2 and 3.
      ints = new int[11];
      ints[0] = (0xe6 ^ 0x85 ^ (0x7c ^ 0x13)) & (94 + 55 - 107 + 141 ^ 149 + 36 - 160 + 162 ^ -" ".length());
      ints[1] = 0x41 ^ 0x31 ^ (0x9a ^ 0xab);
      ints[2] = 49 + 151 - 145 + 159 ^ 97 + 146 - 124 + 64;
      ints[3] = " ".length();
      ints[4] = 82 + 97 - 27 + 14 ^ 154 + 48 - 89 + 75;
      ints[5] = "   ".length();
      ints[6] = "  ".length();
      ints[7] = 0x8f ^ 0x8b;
      ints[8] = 0x42 ^ 0x47;
      ints[9] = 0x7d ^ 0x7b;
      ints[10] = 31 + 50 - -47 + 17 ^ 110 + 151 - 174 + 66;
   }

   private static char[] toCharArray(final String text) {
      // Cell 0 caches this wrapper's call site; cell 1 is reserved for the bootstrap handle.
      Linkage linkage = Linkage.cells.get(0);
      // Only the first call resolves; later calls reuse the cell.
      if (linkage == null) {
         try {
            // The arguments passed are the lookup, the symbol index "0" and the expected type
            // (String)char[], which Linkage.site checks the target against.
            linkage = Linkage.keep(
               0,
               Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "0",
                  toCharArrayType()
               ),
               null
            );
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error without
            // retrying.
            linkage = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the target's type to match exactly, which Linkage.site checked at
         // resolution.
         return (char[])((CallSite)linkage.get()).getTarget().invokeExact(text);
      } catch (Throwable throwable) {
         // Rethrows whatever the target threw, checked exceptions included, without wrapping.
         throw Linkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Caches the handle to bootstrap so all wrappers share one lookup.
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(
               1,
               MethodHandles.lookup().findStatic(
                  Coffe.class, "bootstrap", bootstrapType()
               ),
               null
            );
         } catch (ReflectiveOperationException roe) {
            // Reflective exceptions are turned into the matching LinkageError before caching.
            linkage = Linkage.keep(
               1, null, Linkage.failure(roe)
            );
         } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
         }
      }

      // Throws the cached error if resolution failed.
      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrap's parameter list: lookup, name, type.
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType toCharArrayType() {
      // Type the toCharArray target must have exactly.
      return MethodType.methodType(char[].class, String.class);
   }

   private static boolean isLetter(final char character) {
      // Uses cell 2 and symbol "1"; the pattern matches toCharArray.
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(
               2,
               Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "1",
                  isCharType()
               ),
               null
            );
         } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(character);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodType isCharType() {
      return MethodType.methodType(boolean.class, char.class);
   }

   private static boolean isUpper(final char character) {
      // Uses cell 3 and symbol "2", with the same (char)boolean type as isLetter.
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(
               3,
               Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "2",
                  isCharType()
               ),
               null
            );
         } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(character);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static StringBuilder appendChar(final StringBuilder builder, final char character) {
      // Uses cell 4 and symbol "3"; the target returns the builder it was given.
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(
               4,
               Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "3",
                  appendCharType()
               ),
               null
            );
         } catch (LinkageError error) {
            linkage = Linkage.keep(4, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(builder, character);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodType appendCharType() {
      return MethodType.methodType(StringBuilder.class, StringBuilder.class, char.class);
   }

   private static String buildString(final StringBuilder builder) {
      // Uses cell 5 and symbol "4".
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(
               5,
               Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "4",
                  buildStringType()
               ),
               null
            );
         } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(builder);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodType buildStringType() {
      return MethodType.methodType(String.class, StringBuilder.class);
   }

   // Caches resolved call sites (or their linkage failures) per call-site index
   private static final class Linkage {
      /**
       * Six cells, one per index 0 to 5 used by the wrappers.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      /**
       * Holds a CallSite or MethodHandle when resolution succeeded, otherwise null.
       */
      final Object value;
      /**
       * Non-null only when resolution failed; get gives it priority over value.
       */
      final LinkageError error;

      Linkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(final int index, final Object value, final LinkageError error) {
         // compareAndSet keeps only the first result stored, so when threads race on a first call,
         // all of them read back the same cell.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(final MethodHandle bootstrap, final Object... args) {
         try {
            // args are the lookup, name and MethodType, in bootstrap's parameter order.
            final Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }
            // args[2] is the requested MethodType, so a target of any other type is rejected here
            // instead of failing later in invokeExact.
            if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return value;
         } catch (final Error error) {
            throw error;
         } catch (final Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(final MethodHandle bootstrap, final Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (final Error error) {
            throw error;
         } catch (final Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(final ReflectiveOperationException roe) {
         // A LinkageError already stored as the cause is returned as is.
         if (roe.getCause() instanceof LinkageError) {
            return (LinkageError)roe.getCause();
         }

         // The checks run in order, so a later matching type replaces an earlier choice;
         // IncompatibleClassChangeError remains only when no check matches.
         LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
         if (roe instanceof IllegalAccessException) {
            error = new IllegalAccessError(roe.getMessage());
         }
         if (roe instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(roe.getMessage());
         }
         if (roe instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(roe.getMessage());
         }
         // The cause chain points to the original cause when there is one, otherwise to the
         // exception itself.
         error.initCause(roe.getCause() == null ? roe : roe.getCause());

         return error;
      }

      static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
         // The unchecked cast lets a checked Throwable escape without being declared; the method
         // never returns, and its return type only lets callers write "throw Linkage.pass(...)".
         throw (T)throwable;
      }
   }
}
