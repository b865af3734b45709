/*
 * Converts stream events to and from the protobuf StreamEvent message. serialize sends the local
 * stream id, the local event id, the timestamp and RDF text with its format, taken from an
 * RdfEvent or from a SesameEvent's statements written as Turtle. deserialize parses the bytes and
 * returns a DeserializedRdfEvent that keeps them, so serializing that event again returns those
 * same bytes.
 */
package org.torvoria.protobuf;

import java.io.StringWriter;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.torvoria.fwk.id.DefaultWavesId;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.stream.DeserializedRdfEvent;
import org.torvoria.fwk.stream.DeserializedRdfEvent.SerializationFormat;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.protobuf.stream.Events;
import org.torvoria.protobuf.stream.Events.Format;
import org.torvoria.sesame.stream.SesameEvent;

public class ProtobufSerializer {

	public byte[] serialize(Event<?> e) {

		// Events decoded from protobuf already hold their source bytes, so they are returned
		// without encoding them again.
		if (e instanceof DeserializedRdfEvent) {
			if (((DeserializedRdfEvent)e).serializationFormat() == SerializationFormat.Protobuf) {
				return ((DeserializedRdfEvent)e).serializedEvent();
			}
		}

		Events.StreamEvent.Builder b = Events.StreamEvent.newBuilder()
				  .setStreamId(e.streamId().localId())
				  .setEventId(e.id().localId())
				  .setTimestamp(e.timestamp());
		
		if (e instanceof RdfEvent) {
			RdfEvent r = (RdfEvent)e;
			
			switch (r.format()) {
			// N3 has no protobuf format of its own and is labelled as Turtle; an unlisted format
			// leaves the field unset.
			case N3: case Turtle: b.setFormat(Format.TURTLE); break;
			case TriG: b.setFormat(Format.TRIG); break;
			case RDF_XML: b.setFormat(Format.RDFXML); break;
			case NTriples: b.setFormat(Format.NTRIPLES); break;
			case RDSZ: b.setFormat(Format.RDSZ); break;
			}
			
			b.setData(r.data());
		}
		else if (e instanceof SesameEvent) {
			// Sesame statements are written to Turtle text, and a write failure is rethrown as an
			// unchecked exception.
			try {
				StringWriter buf = new StringWriter(2048);
				Rio.write(((SesameEvent)e).payload(), buf, RDFFormat.TURTLE);
				b.setFormat(Format.TURTLE);
				b.setData(buf.toString());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		
		// Other event types carry only ids and timestamp.
		return b.build().toByteArray();
	}

	public Object deserialize(byte[] buf) {
		
		try {
			Events.StreamEvent in = Events.StreamEvent.parseFrom(buf);

			// Only local ids are sent, so the stream id is rebuilt under the base URI and the
			// event id under the stream id.
			WavesId streamId = new DefaultWavesId(IdType.Stream, in.getStreamId(), ObjectIdFactory.baseUri());
			WavesId eventId = new DefaultWavesId(IdType.Event, in.getEventId(), streamId);
	
			// Remains null if the message's format matches none of the cases below.
			RdfFormat format = null;
			
			switch (in.getFormat()) {
			case TURTLE: format = RdfFormat.Turtle; break;
			case TRIG: format = RdfFormat.TriG; break;
			case RDFXML: format = RdfFormat.RDF_XML; break;
			case NTRIPLES: format = RdfFormat.NTriples; break;
			case RDSZ: format = RdfFormat.RDSZ; break;
			}
			
			return new DeserializedRdfEvent(eventId, streamId, in.getTimestamp(), 
					format, in.getData(), SerializationFormat.Protobuf, buf);
					
		} catch (Exception e) {
			// Bytes that fail to parse are rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
