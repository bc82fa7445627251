package com.google.firebase.remoteconfig.f;

/**
 * The message interface of {@link l}, implemented by the message and its Builder.
 */
public interface m extends com.google.protobuf.MessageLiteOrBuilder {
}
