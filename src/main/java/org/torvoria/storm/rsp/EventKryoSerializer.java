/*
 * Kryo serializer that stores an Event as its protobuf bytes, preceded by the byte count.
 */
package org.torvoria.storm.rsp;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.torvoria.fwk.stream.Event;
import org.torvoria.protobuf.ProtobufSerializer;

public class EventKryoSerializer extends Serializer<Event<?>> {

	private final ProtobufSerializer serializer = new ProtobufSerializer();
	
	@Override
	public void write(Kryo kryo, Output output, Event<?> object) {			
		final byte[] buf = serializer.serialize(object);
		// The true flag writes the length as a variable-length positive int, so a short buffer
		// needs one length byte; read must use the same flag.
		output.writeInt(buf.length, true);
        output.writeBytes(buf);		
	}

	@Override
	public Event<?> read(Kryo kryo, Input input, Class<Event<?>> type) {
		final int length = input.readInt(true);
        return (Event<?>)serializer.deserialize(input.readBytes(length));
	}
	
}
