/*
 * Drives a FeliCa chip through the felicanetworks mfc library and keeps what it last read from the
 * card in static fields shared by the whole app. Activation and deactivation are counted under one
 * lock. The read methods open the chip, select system 65024, read a fixed list of blocks and close
 * it again, most of them retrying up to five times. Raw bytes flow from readBlocks into
 * parseField, which cuts bit fields out of 16-byte blocks and turns them into dates, hex or binary
 * strings, or signed or unsigned integers. Results are plain ints: 0 for success, 8001 when every
 * attempt failed and 8002 for exception type 11.
 */
package app.felica;

import android.content.Context;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PurseData;
import com.felicanetworks.mfc.RandomData;

import java.util.Calendar;
import java.util.Date;

import waon.app.App;

public abstract class FelicaCard {
   /**
    * The fields from here down hold only the last card read, filled by loadCardInfo or
    * loadBasicInfo; they are plain statics with no synchronization of their own.
    */
   public static int recordSixCounterF;
   public static int recordSevenCounterA;
   public static int recordSevenCounterB;
   public static int recordSevenCounterC;
   public static int recordSevenCounterD;
   public static int recordSevenCounterE;
   public static int recordSevenCounterF;
   public static String historyPointer;
   public static String productCode;
   public static String recordFiveText;
   public static int recordFiveAmount;
   public static int recordFiveLimit;
   public static String recordSixText;
   public static int recordSixAmount;
   public static int recordSixLimit;
   public static String recordSevenText;
   public static int recordSevenAmount;
   public static int recordSevenLimit;
   public static String cardStartCode;
   public static Date validUntil;
   public static String idmHex;
   public static String icCodeText;
   public static String serialText;
   public static String memberId;
   public static String extraCode;
   /**
    * Bytes 14–15 of the last block read by loadCardInfo, where readBlocks places a purse block's
    * exec ID; isSameCard compares it across reads.
    */
   public static int lastSequence;
   public static String icCodeHex;
   public static String issuerCode;
   public static String issueInfoHex;
   public static String cardTypeCode;
   public static byte[] issueInfoBytes;
   public static String cardSubtypeCode;
   public static byte[] idmBytes;
   public static Date issueDate;
   /**
    * Cleared by activate before it waits; if it is still false when the wait ends, activation
    * counts as timed out.
    */
   public static boolean activationDone;
   public static String cardKindCode;
   /**
    * Set and returned by activate: 0 for success, 1 or 2 for exceptions, 7 for a timeout.
    */
   public static int lastStatus;
   public static String areaCode;
   public static String cardFlagCode;
   /**
    * Set to sixteen zeros by checkCardStatus and checkCardAccess on exception type 11; isSameCard
    * treats that value specially.
    */
   public static String cardNumber;
   /**
    * Byte-reversed value of the first four bytes of the last block read, set by both load methods.
    */
   public static int balance;
   public static String regionCode;
   public static int recordNineValueA;
   public static int recordNineValueB;
   public static int recordTenValueA;
   public static int recordTenValueB;
   public static int recordFiveCounterA;
   public static int recordFiveCounterB;
   public static int recordFiveCounterC;
   public static int recordFiveCounterD;
   public static int recordFiveCounterE;
   public static int recordFiveCounterF;
   public static int recordSixCounterA;
   public static int recordSixCounterB;
   public static int recordSixCounterC;
   public static int recordSixCounterD;
   public static int recordSixCounterE;
   /**
    * Rows of {service code, block count, third value}; readAllBlocks uses the first two columns to
    * size and read each of its 11 areas.
    */
   public static final int[][] blockLayout;
   /**
    * Serializes activation, deactivation and the locked card reads.
    */
   public static final Object lock;
   /**
    * Incremented by activate only when already positive and decremented by deactivate, which
    * inactivates the chip whenever it is zero after the decrement.
    */
   public static int activeUsers;

   /**
    * Returns 0 at once, bumping the count, when activeUsers is positive. Otherwise it starts
    * activation with the permit list from ResourceStore and a callback object given waitLock, then
    * waits up to ten seconds on that lock.
    */
   public static int activate(Context context) {
      synchronized(lock) {
         if (activeUsers > 0) {
            activeUsers = activeUsers + 1;
            return 0;
         }

         // Reset the shared flags so a true left over from an earlier activation cannot make a
         // timed-out attempt look successful.
         activationDone = false;
         lastStatus = 0;
         Object waitLock = new Object();
         // The activation call is made while holding waitLock, so the wait starts before other
         // code synchronized on waitLock can run; wait then releases the lock.
         synchronized(waitLock) {
            try {
               App.getFelica().activateFelica(ResourceStore.loadPermitList(context), new androidx.lifecycle.CenterClient(waitLock));
               waitLock.wait(10000);
               // No completion was seen within the wait, so activation is undone and 7 is
               // reported.
               if (!activationDone) {
                  App.getFelica().inactivateFelica();
                  lastStatus = 7;
               }
            } catch (FelicaException e) {
               // Exception type 42 maps to status 2, which showActivationError treats like
               // success; any other type maps to 1.
               if (e.getType() != 42) {
                  lastStatus = 1;
               } else {
                  lastStatus = 2;
               }
            } catch (InterruptedException e) {
               lastStatus = 1;
            }
         }
         return lastStatus;
      }
   }

   /**
    * Runs activate and, for any status other than 0 or 2, shows a message dialog and exits the
    * app.
    */
   public static void showActivationError(Context context) {
      int status = activate(context);
      if (status == 0 || status == 2) {
         return;
      }

      String message;
      // Statuses 3, 4, 5, 6 and 8 get their own labels from ResourceStore; every other status,
      // including 1 and 7 from activate, uses the fixed default text.
      switch(status) {
      case 3:
         message = ResourceStore.getLabel("MSG_KMMZ3D");
         break;
      case 4:
         message = ResourceStore.getLabel("MSG_KMMZ2Y");
         break;
      case 5:
         message = ResourceStore.getLabel("MSG_KMMZ3F");
         break;
      case 6:
         message = ResourceStore.getLabel("MSG_KMMZ3H");
         break;
      case 8:
         message = ResourceStore.getLabel("MSG_KMMZ3I");
         break;
      default:
         message = "\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)";
      }

      new MessageDialog(16, message).show();
      App.exitApp();
   }

   /**
    * Rereads the card and reports whether it matches the one read before. With no earlier
    * cardNumber it returns true without touching the chip.
    */
   public static boolean isSameCard(Object screen) {
      // Snapshot the previous values first, since checkCardLocked overwrites the shared fields.
      String previousNumber = cardNumber;
      if (previousNumber != null) {
         String previousStart = cardStartCode;
         int previousSequence = lastSequence;
         // 8001 means all five read attempts failed, and the app exits instead of comparing.
         if (checkCardLocked(true) == 8001) {
            App.exitApp();
         }

         if (!cardNumber.equals(previousNumber)) {
            return false;
         }

         // Start codes are compared only for BaseScreen callers and a card number other than
         // sixteen zeros.
         if (screen instanceof BaseScreen && !"0000000000000000".equals(cardNumber)) {
            if (!cardStartCode.substring(0, 1).equals(previousStart.substring(0, 1))) {
               return false;
            }

            // When the earlier start code began with 1, the full start code and lastSequence must
            // also match; for example, lastSequence going from 5 to 6 returns false.
            if (previousStart.startsWith("1") && (!cardStartCode.equals(previousStart) || lastSequence != previousSequence)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Reads every listed block in one call and concatenates their bytes in list order, so
    * parseField can address the Nth listed block at offset N*16. Cyclic and random blocks are
    * appended as returned and purse blocks are rebuilt; any other data type makes the whole result
    * null.
    */
   public static byte[] readBlocks(Felica felica, BlockList blockList) throws FelicaException {
      int size = blockList.size();
      Data[] datas = felica.read(blockList);
      byte[] result = null;

      for(int index = 0; index < size; ++index) {
         if (datas[index].getType() == 2) {
            result = InputValidator.concatBytes(result, ((CyclicData)datas[index]).getBytes());
         } else if (datas[index].getType() == 1) {
            result = InputValidator.concatBytes(result, ((RandomData)datas[index]).getBytes());
         } else {
            if (datas[index].getType() != 3) {
               return null;
            }

            // Purse blocks are rebuilt as 16 little-endian bytes
            PurseData purse = (PurseData)datas[index];
            byte[] bytes = new byte[16];
            int purseValue = (int)purse.getPurseData();
            bytes[3] = (byte)(purseValue >>> 24 & 255);
            bytes[2] = (byte)(purseValue >>> 16 & 255);
            bytes[1] = (byte)(purseValue >>> 8 & 255);
            bytes[0] = (byte)(purseValue & 255);
            int cashBack = (int)purse.getCashBackData();
            bytes[7] = (byte)(cashBack >>> 24 & 255);
            bytes[6] = (byte)(cashBack >>> 16 & 255);
            bytes[5] = (byte)(cashBack >>> 8 & 255);
            bytes[4] = (byte)(cashBack & 255);
            // Bytes 8–13 take six bytes of user data, and bytes 14–15 take the exec ID high byte
            // first, unlike the little-endian values before them.
            System.arraycopy(purse.getUserData(), 0, bytes, 8, 6);
            bytes[14] = (byte)(purse.getExecID() >>> 8);
            bytes[15] = (byte)(purse.getExecID() & 255);
            result = InputValidator.concatBytes(result, bytes);
         }
      }

      return result;
   }

   /**
    * Returns bitLength/8 bytes starting bitOffset bits into data, or null when bitLength is not a
    * whole number of bytes. With offset 4 and data {0xAB, 0xCD}, the first output byte is (0xAB<<4
    * | 0xCD>>>4) & 0xFF = 0xBC.
    */
   public static byte[] extractBytes(byte[] data, int bitOffset, int bitLength) {
      int mask = Integer.valueOf("11111111", 2);
      if (bitLength % 8 != 0) {
         return null;
      } else {
         int byteCount = bitLength / 8;
         byte[] result = new byte[byteCount];

         for(int index = 0; index < byteCount; ++index) {
            int value = data[index] & mask;
            // A non-zero offset reads data[index + 1], so data must hold one more byte than the
            // result.
            if (bitOffset != 0) {
               value = (value << bitOffset | (data[index + 1] & mask) >>> 8 - bitOffset) & mask;
            }

            result[index] = (new Integer(value)).byteValue();
         }

         return result;
      }
   }

   /**
    * Packs all of data into one int, most significant byte first, then keeps the bitLength bits
    * that start bitOffset bits from the top, so data can be at most four bytes. For {0xAB, 0xCD},
    * offset 4 and length 8: value 0xABCD, mask 0x0FF0, masked 0x0BC0, shifted right by 16-4-8=4
    * gives 0xBC.
    */
   public static Integer extractInteger(byte[] data, int bitOffset, int bitLength) {
      int mask = Integer.valueOf("11111111", 2);
      int value = 0;

      for(int index = 0; index < data.length; ++index) {
         if (index != 0) {
            value <<= 8;
         }

         value += data[index] & mask;
      }

      int bitMask = 0;

      // Builds the mask by walking bits from the top: each step shifts left and sets the low bit
      // when that bit lies inside the field.
      for(int bit = 0; bit < data.length * 8; ++bit) {
         if (bit != 0) {
            bitMask <<= 1;
         }

         if (bit >= bitOffset && bit < bitOffset + bitLength) {
            ++bitMask;
         }
      }

      return new Integer((bitMask & value) >>> data.length * 8 - bitOffset - bitLength);
   }

   /**
    * Each extracted byte becomes two lowercase hex digits, with a leading zero below 0x10;
    * bitLength must be a multiple of 8.
    */
   public static String bitsToHex(byte[] data, int bitOffset, int bitLength) {
      StringBuffer buffer = new StringBuffer();
      byte[] bytes = extractBytes(data, bitOffset, bitLength);

      for(int index = 0; index < bytes.length; ++index) {
         String hex;
         if (Integer.toHexString(bytes[index] & 255).length() == 1) {
            hex = "0" + Integer.toHexString(bytes[index] & 255);
         } else {
            hex = Integer.toHexString(bytes[index] & 255);
         }

         buffer.append(hex);
      }

      return buffer.toString();
   }

   /**
    * Copies the bytes covering a field at block*16+offset of data and decodes it by type: 0 date,
    * 1 byte string, 2 hex, 3 binary string, 4 unsigned and 6 signed integer; any other type
    * returns null. Bits are counted from the top bit of the first copied byte.
    */
   public static Object parseField(byte[] data, int type, int block, int offset, int bitStart, int bitLength) {
      int byteCount;
      if (bitLength % 8 == 0) {
         byteCount = bitLength / 8;
      } else {
         byteCount = bitLength / 8 + 1;
      }

      // A field that ends part-way into a byte needs one more byte. For bitStart 6 and bitLength
      // 7, the 7 bits round up to 1 byte, and the end at bit 13 is not byte-aligned, so 2 bytes
      // are copied.
      int bitEnd = bitStart + bitLength;
      if (bitEnd / 8 != 0 && bitEnd % 8 != 0) {
         ++byteCount;
      }

      byte[] field = new byte[byteCount];
      System.arraycopy(data, block * 16 + offset, field, 0, byteCount);
      int bitOffset = bitStart % 8;
      if (type == 0) {
         String hex = bitsToHex(field, bitOffset, bitLength);
         // An all-zero date gives null. Otherwise each pair of hex digits is parsed as a decimal
         // number: year plus 2000, month minus one for Calendar, then day, with the time of day
         // left at the current time.
         if (!hex.equals("000000")) {
            Calendar calendar = Calendar.getInstance();
            int year = Integer.parseInt(hex.substring(0, 2)) + 2000;
            int month = Integer.parseInt(hex.substring(2, 4)) - 1;
            int day = Integer.parseInt(hex.substring(4, 6));
            // Calendar field numbers 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
            calendar.set(1, year);
            calendar.set(2, month);
            calendar.set(5, day);
            return calendar.getTime();
         }
      } else {
         if (type == 2) {
            return bitsToHex(field, bitOffset, bitLength);
         }

         if (type == 6) {
            int mask = Integer.valueOf("11111111", 2);
            int value = 0;

            for(int index = 0; index < byteCount; ++index) {
               if (index != 0) {
                  value <<= 8;
               }

               value += field[index] & mask;
            }

            int bitMask = 0;
            int signMask = 0;
            int totalBits = byteCount * 8;

            for(int bit = 0; bit < totalBits; ++bit) {
               if (bit != 0) {
                  signMask <<= 1;
                  bitMask <<= 1;
               }

               if (bit >= bitOffset && bit < bitOffset + bitLength) {
                  ++bitMask;
               }

               // signMask marks only the field's first, topmost bit.
               if (bit == bitOffset) {
                  ++signMask;
               }
            }

            // Sign-extend when the field's top bit is set
            int masked = value & bitMask;
            // For a 24-bit field 0xFFFFFE the top bit is set, so OR-ing ~0xFFFFFF gives -2; the
            // arithmetic shift below then keeps the sign.
            int signed = (signMask & masked) != 0 ? masked | ~bitMask : masked;
            return new Integer(signed >> totalBits - bitOffset - bitLength);
         }

         if (type == 4) {
            return extractInteger(field, bitOffset, bitLength);
         }

         if (type == 1) {
            byte[] bytes = extractBytes(field, bitOffset, bitLength);
            // Decodes with the platform default charset.
            return new String(bytes);
         }

         if (type == 3) {
            // Binary digits of the unsigned value, passed to padString with bitLength as the
            // width; value 1 from a 2-bit field is "1" before padding.
            return InputValidator.padString(bitLength, Integer.toBinaryString(extractInteger(field, bitOffset, bitLength)));
         }
      }

      return null;
   }

   /**
    * Reads eight blocks in one call and sets the subset of fields that verifyCard needs. The block
    * argument of parseField is the position in this list, not the card block number: position 6 is
    * service 26699 block 0.
    */
   public static void loadBasicInfo(Felica felica) throws FelicaException {
      BlockList blockList = new BlockList();
      blockList.add(new Block(26571, 0));
      blockList.add(new Block(26571, 1));
      blockList.add(new Block(26575, 0));
      blockList.add(new Block(26575, 1));
      blockList.add(new Block(26575, 2));
      blockList.add(new Block(26635, 7));
      blockList.add(new Block(26699, 0));
      blockList.add(new Block(26647, 0));
      byte[] data = readBlocks(felica, blockList);
      cardKindCode = (String)parseField(data, 3, 0, 13, 7, 2);
      issueDate = (Date)parseField(data, 0, 1, 3, 0, 24);
      cardStartCode = (String)parseField(data, 3, 1, 12, 0, 8);
      serialText = (String)parseField(data, 3, 1, 13, 0, 8);
      cardTypeCode = (String)parseField(data, 3, 1, 14, 0, 2);
      cardSubtypeCode = (String)parseField(data, 3, 1, 15, 6, 2);
      cardNumber = (String)parseField(data, 2, 2, 12, 0, 64);
      productCode = (String)parseField(data, 3, 4, 8, 0, 2);
      memberId = (String)parseField(data, 3, 5, 0, 0, 8);
      issuerCode = (String)parseField(data, 3, 5, 4, 0, 2);
      recordTenValueA = (Integer)parseField(data, 6, 6, 0, 0, 24);
      recordTenValueB = (Integer)parseField(data, 6, 6, 3, 0, 24);
      extraCode = (String)parseField(data, 3, 6, 10, 0, 8);
      validUntil = (Date)parseField(data, 0, 6, 11, 0, 24);
      // Example: raw 0x10270000 reverses to 0x00002710, so balance becomes 10000.
      int rawBalance = (Integer)parseField(data, 4, 7, 0, 0, 32);
      // Reverse the byte order of the stored value
      balance = rawBalance >>> 24 & 255
            | (((rawBalance & 255) << 8 | rawBalance >>> 8 & 255) << 8 | rawBalance >>> 16 & 255) << 8;
   }

   /**
    * Captures IDm, IC code and container issue information, then reads twelve blocks and sets
    * every card field. Positions shift against loadBasicInfo because four more blocks of service
    * 26635 come before 26699, so memberId moves from position 5 to 9 and the balance block from 7
    * to 11.
    */
   public static void loadCardInfo(Felica felica) throws FelicaException {
      idmHex = InputValidator.toHex(felica.getIDm());
      idmBytes = felica.getIDm();
      String icCode = InputValidator.toHex(felica.getICCode());

      for(int index = 0; index < 4 - icCode.length(); ++index) {
         icCode = "0".concat(icCode);
      }

      icCodeText = icCode;
      // The two IC code bytes in reverse order.
      icCodeHex = InputValidator.toHex(new byte[]{felica.getICCode()[1], felica.getICCode()[0]});
      issueInfoHex = InputValidator.toHex(felica.getContainerIssueInformation());
      issueInfoBytes = felica.getContainerIssueInformation();
      BlockList blockList = new BlockList();
      blockList.add(new Block(26571, 0));
      blockList.add(new Block(26571, 1));
      blockList.add(new Block(26575, 0));
      blockList.add(new Block(26575, 1));
      blockList.add(new Block(26575, 2));
      blockList.add(new Block(26635, 1));
      blockList.add(new Block(26635, 3));
      blockList.add(new Block(26635, 5));
      blockList.add(new Block(26635, 6));
      blockList.add(new Block(26635, 7));
      blockList.add(new Block(26699, 0));
      blockList.add(new Block(26647, 0));
      byte[] data = readBlocks(felica, blockList);
      cardKindCode = (String)parseField(data, 3, 0, 13, 7, 2);
      issueDate = (Date)parseField(data, 0, 1, 3, 0, 24);
      cardStartCode = (String)parseField(data, 3, 1, 12, 0, 8);
      serialText = (String)parseField(data, 3, 1, 13, 0, 8);
      cardTypeCode = (String)parseField(data, 3, 1, 14, 0, 2);
      cardFlagCode = (String)parseField(data, 3, 1, 14, 4, 2);
      areaCode = (String)parseField(data, 3, 1, 15, 0, 2);
      regionCode = (String)parseField(data, 3, 1, 15, 2, 2);
      cardSubtypeCode = (String)parseField(data, 3, 1, 15, 6, 2);
      cardNumber = (String)parseField(data, 2, 2, 12, 0, 64);
      productCode = (String)parseField(data, 3, 4, 8, 0, 2);
      // Positions 5, 6 and 7 are parsed with the same bit layout, one set of fields each.
      recordFiveCounterA = (Integer)parseField(data, 4, 5, 1, 0, 6);
      recordFiveCounterB = (Integer)parseField(data, 4, 5, 1, 6, 7);
      recordFiveCounterC = (Integer)parseField(data, 4, 5, 2, 5, 4);
      recordFiveCounterD = (Integer)parseField(data, 4, 5, 3, 1, 5);
      recordFiveCounterE = (Integer)parseField(data, 4, 5, 3, 6, 5);
      recordFiveCounterF = (Integer)parseField(data, 4, 5, 4, 3, 6);
      recordFiveAmount = (Integer)parseField(data, 4, 5, 7, 3, 18);
      recordFiveLimit = (Integer)parseField(data, 4, 5, 9, 5, 17);
      recordFiveText = (String)parseField(data, 3, 5, 11, 6, 4);
      recordSixCounterA = (Integer)parseField(data, 4, 6, 1, 0, 6);
      recordSixCounterB = (Integer)parseField(data, 4, 6, 1, 6, 7);
      recordSixCounterC = (Integer)parseField(data, 4, 6, 2, 5, 4);
      recordSixCounterD = (Integer)parseField(data, 4, 6, 3, 1, 5);
      recordSixCounterE = (Integer)parseField(data, 4, 6, 3, 6, 5);
      recordSixCounterF = (Integer)parseField(data, 4, 6, 4, 3, 6);
      recordSixAmount = (Integer)parseField(data, 4, 6, 7, 3, 18);
      recordSixLimit = (Integer)parseField(data, 4, 6, 9, 5, 17);
      recordSixText = (String)parseField(data, 3, 6, 11, 6, 4);
      recordSevenCounterA = (Integer)parseField(data, 4, 7, 1, 0, 6);
      recordSevenCounterB = (Integer)parseField(data, 4, 7, 1, 6, 7);
      recordSevenCounterC = (Integer)parseField(data, 4, 7, 2, 5, 4);
      recordSevenCounterD = (Integer)parseField(data, 4, 7, 3, 1, 5);
      recordSevenCounterE = (Integer)parseField(data, 4, 7, 3, 6, 5);
      recordSevenCounterF = (Integer)parseField(data, 4, 7, 4, 3, 6);
      recordSevenAmount = (Integer)parseField(data, 4, 7, 7, 3, 18);
      recordSevenLimit = (Integer)parseField(data, 4, 7, 9, 5, 17);
      recordSevenText = (String)parseField(data, 3, 7, 11, 6, 4);
      historyPointer = (String)parseField(data, 3, 8, 3, 0, 2);
      memberId = (String)parseField(data, 3, 9, 0, 0, 8);
      issuerCode = (String)parseField(data, 3, 9, 4, 0, 2);
      recordNineValueA = (Integer)parseField(data, 4, 9, 6, 3, 17);
      recordNineValueB = (Integer)parseField(data, 4, 9, 4, 2, 17);
      recordTenValueA = (Integer)parseField(data, 6, 10, 0, 0, 24);
      recordTenValueB = (Integer)parseField(data, 6, 10, 3, 0, 24);
      extraCode = (String)parseField(data, 3, 10, 10, 0, 8);
      validUntil = (Date)parseField(data, 0, 10, 11, 0, 24);
      int rawBalance = (Integer)parseField(data, 4, 11, 0, 0, 32);
      // Reverse the byte order of the stored value
      balance = rawBalance >>> 24 & 255
            | (((rawBalance & 255) << 8 | rawBalance >>> 8 & 255) << 8 | rawBalance >>> 16 & 255) << 8;
      // Bytes 14–15 of the balance block, read big-endian, which for a purse block is its exec ID.
      lastSequence = (Integer)parseField(data, 4, 11, 14, 0, 16);
   }

   /**
    * Makes up to five attempts to open the chip, select system 65024, load all card fields and
    * close. Exception type 11 stops at once with 8002 and an all-zero cardNumber; other failures
    * retry, and after five the optional dialog is shown and 8001 returned.
    */
   public static int checkCardStatus(boolean showError) {
      Felica felica = App.getFelica();

      for(int attempt = 0; attempt < 5; ++attempt) {
         try {
            felica.open();
            felica.select(65024);
            loadCardInfo(felica);
            felica.close();
            return 0;
         } catch (FelicaException e) {
            if (e.getType() == 11) {
               cardNumber = "0000000000000000";
               return 8002;
            }
         } finally {
            // close runs again after every attempt, successful or not, with its exception ignored,
            // so a failed attempt still closes the chip before the next one.
            try {
               felica.close();
            } catch (FelicaException e) {
            }

         }
      }

      if (showError) {
         (new MessageDialog(1, ResourceStore.getLabel("MSG_KMMZ32"))).show();
      }

      return 8001;
   }

   /**
    * Same retry and status rules as checkCardStatus, but it only probes the key version of service
    * 26561 and loads nothing.
    */
   public static int checkCardAccess() {
      Felica felica = App.getFelica();

      for(int attempt = 0; attempt < 5; ++attempt) {
         try {
            felica.open();
            felica.select(65024);
            felica.getKeyVersion(26561);
            felica.close();
            return 0;
         } catch (FelicaException e) {
            if (e.getType() == 11) {
               cardNumber = "0000000000000000";
               return 8002;
            }
         } finally {
            try {
               felica.close();
            } catch (FelicaException e) {
            }

         }
      }

      return 8001;
   }

   /**
    * Returns one byte array per blockLayout row, or null if the card cannot be reached. On 8002
    * each array is zero-filled at 16 bytes per block; for example, row 3 gives 9*16 = 144 bytes.
    */
   public static byte[][] readAllBlocks() {
      int status = checkCardAccess();
      if (status == 8001) {
         return null;
      }

      if (status == 8002) {
         byte[][] emptyBlocks = new byte[11][];

         for(int index = 0; index < 11; ++index) {
            emptyBlocks[index] = new byte[blockLayout[index][1] * 16];
         }

         return emptyBlocks;
      }

      Felica felica = App.getFelica();

      // A failure anywhere restarts the whole read from the first area, up to five times.
      for(int attempt = 0; attempt < 5; ++attempt) {
         try {
            felica.open();
            felica.select(65024);
            byte[][] blocks = new byte[11][];

            for(int index = 0; index < 11; ++index) {
               int serviceCode = blockLayout[index][0];
               int blockCount = blockLayout[index][1];
               BlockList blockList = new BlockList();

               for(int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
                  blockList.add(new Block(serviceCode, blockIndex));
               }

               blocks[index] = readBlocks(felica, blockList);
            }

            felica.close();
            return blocks;
         } catch (FelicaException e) {
         } finally {
            try {
               felica.close();
            } catch (FelicaException e) {
            }

         }
      }

      return null;
   }

   public static void release() {
      deactivate();
   }

   /**
    * Decrements the count if it is positive and inactivates the chip whenever it is then zero,
    * including when it was already zero; inactivation errors are ignored.
    */
   public static void deactivate() {
      synchronized(lock) {
         if (activeUsers > 0) {
            --activeUsers;
         }

         if (activeUsers == 0) {
            try {
               App.getFelica().inactivateFelica();
            } catch (FelicaException e) {
            }
         }
      }
   }

   /**
    * A single attempt under the lock that probes the key version, then runs loadBasicInfo. Unlike
    * checkCardStatus, it leaves cardNumber alone on type 11 and returns 8001 for any other
    * exception without retrying.
    */
   public static int verifyCard() {
      synchronized(lock) {
         Felica felica = App.getFelica();

         try {
            felica.open();
            felica.select(65024);
            felica.getKeyVersion(26561);
            loadBasicInfo(felica);
            felica.close();
            return 0;
         } catch (FelicaException e) {
            if (e.getType() == 11) {
               return 8002;
            }

            return 8001;
         } finally {
            try {
               felica.close();
            } catch (FelicaException e) {
            }

         }
      }
   }

   /**
    * checkCardStatus under the shared lock, so it cannot interleave with activate, deactivate or
    * verifyCard.
    */
   public static int checkCardLocked(boolean showError) {
      synchronized(lock) {
         return checkCardStatus(showError);
      }
   }

   static {
      // Eleven rows, matching the 11 arrays that readAllBlocks builds.
      blockLayout = new int[][]{{26575, 7, 1}, {26571, 4, 0}, {26639, 4, 1}, {26635, 9, 0}, {26647, 1, 0}, {26703, 2, 1}, {26699, 3, 0}, {26767, 2, 1}, {26763, 3, 0}, {26831, 2, 1}, {26827, 3, 0}};
      lock = new Object();
      activeUsers = 0;
   }
}
