package j2;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.ProtobufEncoder;
import com.google.firebase.messaging.AutoProtoEncoderDoNotUseEncoder;

import messaging.event.MessagingEventHolder;

/**
 * Stand-in for firebase-messaging's proto encoder (ProtoEncoderDoNotUse, here under its shrunk
 * name), whose served copy knows only the library's own event classes. This one also encodes
 * messaging.event.MessagingEventHolder as its @Protobuf tags say (field 1, the event); the work
 * is firebase-encoders-proto's, and the event itself is written by the library's encoders.
 */
public final class e_2 {
    private static final FieldDescriptor EVENT = FieldDescriptor.builder("event")
            .withProperty(AtProtobuf.builder().tag(1).build()).build();

    private static final ObjectEncoder<MessagingEventHolder> HOLDER =
            (holder, context) -> context.add(EVENT, holder.getEvent());

    private static final ProtobufEncoder ENCODER = ProtobufEncoder.builder()
            .configureWith(AutoProtoEncoderDoNotUseEncoder.CONFIG)
            .registerEncoder(MessagingEventHolder.class, HOLDER)
            .build();

    private e_2() {
    }

    public static byte[] b(Object value) {
        return ENCODER.encode(value);
    }
}
