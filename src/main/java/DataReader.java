/*
 * Lets loaders such as GameLayer.load and Display's level list read one field per call, in file
 * order, with no try blocks. An end of stream or a read error comes out as UncheckedIOException
 * and stops the load.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads big-endian binary data; an IOException is rethrown unchecked.
 */
public class DataReader {
   private DataInputStream in;

   DataReader(InputStream in) {
      this.in = new DataInputStream(in);
   }

   byte readByte() {
      try {
         return in.readByte();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   short readShort() {
      try {
         return in.readShort();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   int readInt() {
      try {
         return in.readInt();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   String readString() {
      try {
         // Reads a two-byte length, then that many bytes of modified UTF-8.
         return in.readUTF();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
