/*
 * Wraps one MessagingClientEvent for protobuf encoding, where the event is field tag 1; the
 * Builder collects the event, build makes the holder and toByteArray returns the bytes that e_2.b
 * produces for it.
 */
package messaging.event;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

import j2.e_2;

public final class MessagingEventHolder {
  private final MessagingClientEvent event;

  static {
    // Builds one holder with a null event when the class loads.
    builder().build();
  }

  MessagingEventHolder(MessagingClientEvent event) {
    this.event = event;
  }

  public byte[] toByteArray() {
    return e_2.b(this);
  }

  @Protobuf(tag = 1)
  public MessagingClientEvent getEvent() {
    return event;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private MessagingClientEvent event = null;

    Builder() {
    }

    public Builder setEvent(MessagingClientEvent event) {
      this.event = event;
      return this;
    }

    public MessagingEventHolder build() {
      return new MessagingEventHolder(event);
    }
  }
}
