/*
 * Protocol Buffers lite message with three optional fields: a 32-bit int as field 1, a fixed
 * 64-bit long as field 2 and a string as field 3. Each field's presence is one bit in
 * presenceFlags. The parser, the merge visitor and the writer all read or set those bits, so a
 * field holding its default value still counts as set once its bit is on. The protobuf runtime
 * drives parsing, building and merging through dynamicMethod. writeTo and getSerializedSize emit
 * only the fields whose bits are set, followed by any unknown fields kept from parsing.
 */
package com.google.firebase.remoteconfig.f;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class l extends GeneratedMessageLite<l, l.Builder> implements m {

  private long longValue_;

  private String stringValue_;

  private int intValue_;

  /**
   * Returns the parser held by the default instance, which builds it lazily in the GET_PARSER
   * branch.
   */
  public static Parser<l> getParser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new l();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
        l other = (l) arg1;
        // Each visit call gets both presence bits, so the visitor can choose per field which
        // message's value to keep.
        intValue_ = visitor.visitInt(hasIntValue(), intValue_,
            other.hasIntValue(), other.intValue_);
        longValue_ = visitor.visitLong(hasLongValue(), longValue_,
            other.hasLongValue(), other.longValue_);
        stringValue_ = visitor.visitString(hasStringValue(),
            stringValue_, other.hasStringValue(), other.stringValue_);
        // Presence bits are combined only for a merge, so a field set in either message is marked
        // as set afterwards.
        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          presenceFlags |= other.presenceFlags;
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        CodedInputStream input = (CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            // A tag packs field number and wire type as number<<3|type: 8 is field 1 as a varint,
            // 17 is field 2 as fixed 64-bit, 26 is field 3 as length-delimited, and 0 ends the
            // input.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 8: {
                presenceFlags |= 0x00000001;
                intValue_ = input.readInt32();
                break;
              }
              case 17: {
                presenceFlags |= 0x00000002;
                longValue_ = input.readFixed64();
                break;
              }
              case 26: {
                String s = input.readString();
                // Here the bit is set only after readString returns, so a failed string read
                // leaves field 3 marked absent.
                presenceFlags |= 0x00000004;
                stringValue_ = s;
                break;
              }
              default: {
                // Unrecognized tags are kept in unknownFields so writeTo can emit them again; a
                // false return stops the loop.
                if (!parseUnknownField(tag, input)) {
                  done = true;
                }
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Errors carry the partly filled message. An IOException is first wrapped as an
            // InvalidProtocolBufferException, so both paths throw the same wrapped type.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(e.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw new RuntimeException(wrapped);
          }
        }
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking on the volatile PARSER makes concurrent first calls share one
        // parser instance.
        if (PARSER == null) {    synchronized (l.class) {
            if (PARSER == null) {
              PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
      default: {
        throw new UnsupportedOperationException();
      }
    }
  }

  private static final l DEFAULT_INSTANCE;

  public boolean hasLongValue() {
    return ((presenceFlags & 0x00000002) == 0x00000002);
  }
  /**
   * Bit 1 marks the int, bit 2 the long and bit 4 the string.
   */
  private int presenceFlags;


  public boolean hasStringValue() {
    return ((presenceFlags & 0x00000004) == 0x00000004);
  }


  public boolean hasIntValue() {
    return ((presenceFlags & 0x00000001) == 0x00000001);
  }
  private static volatile Parser<l> PARSER;

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws IOException {
    if (hasIntValue()) {
      output.writeInt32(1, intValue_);
    }
    if (hasLongValue()) {
      output.writeFixed64(2, longValue_);
    }
    if (hasStringValue()) {
      output.writeString(3, stringValue_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // Size is cached in memoizedSerializedSize, with -1 meaning not yet computed. Example: with
    // only the long set, the result is 1 tag byte plus 8 value bytes, so 9.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (hasIntValue()) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(1, intValue_);
    }
    if (hasLongValue()) {
      size += com.google.protobuf.CodedOutputStream.computeFixed64Size(2, longValue_);
    }
    if (hasStringValue()) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(3, stringValue_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<l, Builder> implements
      m {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


  }
  static {
    // This immutable default instance backs the builder, the parser and GET_DEFAULT_INSTANCE.
    DEFAULT_INSTANCE = new l();
    DEFAULT_INSTANCE.makeImmutable();
  }
  private l() {
    // Starts as an empty string so the field is never null, even while its presence bit is off.
    stringValue_ = "";
  }

}
