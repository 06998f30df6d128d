/*
 * Runs one SQL query when constructed and holds its Statement and ResultSet until close,
 * optionally owning the Connection as well. Callers read resultSet directly and then call close,
 * which releases the result set, then the statement, then the connection when closeConnection was
 * set. A static initializer decrypts one message prefix, taken from the class's source file name,
 * that is put in front of the driver's text when the query fails.
 */
package com.prisarel.report;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class QueryResultWrapper implements Closeable {

  public final Statement statement;
  public final ResultSet resultSet;
  /**
   * When true, close also passes the connection to ConnectionCloser; when false the caller keeps
   * the connection.
   */
  private final boolean closeConnection;
  private final Connection connection;

  private static String[] encodedValues;
  private static String[] decodedValues;
  /**
   * Maps 0, 1 and 2 to themselves and 3 to 8, the key length used in decryptSealedValue.
   */
  private static int[] intIndices;

  static {
    initIntIndices();
    loadEncodedSegments();
    initDecodedValues();
  }

  @SneakyThrows
  QueryResultWrapper(Connection connection,
                     String sql,
                     boolean closeConnection) {
    this.closeConnection = closeConnection;
    this.connection = connection;
    try {
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
    } catch (SQLException e) {
      // Here statement or resultSet is still unassigned and reads as null, which close skips; the
      // connection is also closed if closeConnection is set.
      close();
      // The new exception keeps the original as its cause and puts the decrypted prefix before the
      // driver's message.
      throw new SQLException(decodedValues[intIndices[0]] + e.getLocalizedMessage(), e);
    }
  }

  @Override
  public void close() {
    try {
      // Each close has its own try, so a failure on the result set still lets the statement and
      // connection close.
      if (resultSet != null) {
        resultSet.close();
      }
    } catch (SQLException ignored) {}
    try {
      if (statement != null) {
        statement.close();
      }
    } catch (SQLException ignored) {}
    if (closeConnection) {
      ConnectionCloser.close(connection);
    }
  }

  public static String decryptSealedValue(String encodedData, String algorithmBase64, Object configBase64) {
    try {
      File pluginsDirectory = new File("").getParentFile();
      String algorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8);
      String transformation = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8);
      // The key is the first 8 bytes (intIndices[3]) of a digest over the third argument followed
      // by the second.
      SecretKeySpec decryptionKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(algorithm)
                      .digest(String.valueOf(configBase64 + algorithmBase64).getBytes(StandardCharsets.UTF_8)),
              intIndices[3]), transformation);
      File scriptFile = new File(pluginsDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(intIndices[2], decryptionKey);

      // Returns null without decrypting when the file is absent, and also after printing the stack
      // trace on any error.
      if (scriptFile.exists()) {
        String[] args = encodedData.split("\\:");
        byte[] segment = args[intIndices[1]].getBytes(StandardCharsets.UTF_8);
        byte[] decoded = Base64.getDecoder().decode(segment);
        return new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  // The encrypted string table is carried in the class's source file name, between 'ä' and 'ü'.
  private static void loadEncodedSegments() {
    StackTraceElement[] stackTrace = new Exception().getStackTrace();
    // Frame 0 is this method, so the file name read belongs to this class.
    StackTraceElement currentMethod = stackTrace[intIndices[0]];
    String fileName = currentMethod.getFileName();
    if (fileName.lastIndexOf('ü') < 0) {
      // Without 'ü' the three segments stay null, and decryption then yields null.
      encodedValues = new String[3];
      return;
    }
    encodedValues = fileName.substring(fileName.indexOf('ä') + intIndices[1],
            fileName.lastIndexOf('ü')).split("ö");
  }

  private static void initIntIndices() {
    intIndices = new int[4];
    intIndices[0] = 0;
    intIndices[1] = 1;
    intIndices[2] = 2;
    intIndices[3] = 8;
  }

  private static void initDecodedValues() {
    // One slot, filled from segments 0, 1 and 2, after which the segments are dropped.
    decodedValues = new String[intIndices[1]];
    decodedValues[intIndices[0]] = decryptSealedValue(encodedValues[intIndices[0]], encodedValues[intIndices[1]], encodedValues[intIndices[2]]);
    encodedValues = null;
  }

}
