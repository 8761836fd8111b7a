// Stand-in for the TBDS portal's Thrift service (com.tencent.tbds.rpc.portal.PortalCommonService), written by hand
// in the shape of Thrift's generated code, for the one call used here:
//   UserDocument authenticate(1: string secureId, 2: i64 timestamp, 3: i32 nonce, 4: string signature, 5: string module)
// The reply carries the user in field 0 of the result struct; a refusal is a Thrift EXCEPTION message
// (TApplicationException) whose text tells why.
package com.tencent.tbds.rpc.portal;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class PortalCommonService {

    public interface Iface {
        UserDocument authenticate(String secureId, long timestamp, int nonce, String signature, String module)
                throws TException;
    }

    public static class Client extends TServiceClient implements Iface {

        public Client(TProtocol prot) {
            super(prot);
        }

        @Override
        public UserDocument authenticate(String secureId, long timestamp, int nonce, String signature, String module)
                throws TException {
            oprot_.writeMessageBegin(new TMessage("authenticate", TMessageType.CALL, ++seqid_));
            oprot_.writeStructBegin(new TStruct("authenticate_args"));
            oprot_.writeFieldBegin(new TField("secureId", TType.STRING, (short) 1));
            oprot_.writeString(secureId);
            oprot_.writeFieldEnd();
            oprot_.writeFieldBegin(new TField("timestamp", TType.I64, (short) 2));
            oprot_.writeI64(timestamp);
            oprot_.writeFieldEnd();
            oprot_.writeFieldBegin(new TField("nonce", TType.I32, (short) 3));
            oprot_.writeI32(nonce);
            oprot_.writeFieldEnd();
            oprot_.writeFieldBegin(new TField("signature", TType.STRING, (short) 4));
            oprot_.writeString(signature);
            oprot_.writeFieldEnd();
            oprot_.writeFieldBegin(new TField("module", TType.STRING, (short) 5));
            oprot_.writeString(module);
            oprot_.writeFieldEnd();
            oprot_.writeFieldStop();
            oprot_.writeStructEnd();
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            TMessage msg = iprot_.readMessageBegin();
            if (msg.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.readFrom(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            if (msg.seqid != seqid_) {
                throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID,
                        "authenticate failed: out of sequence response");
            }
            UserDocument success = null;
            iprot_.readStructBegin();
            for (TField field = iprot_.readFieldBegin(); field.type != TType.STOP; field = iprot_.readFieldBegin()) {
                if (field.id == 0 && field.type == TType.STRUCT) {
                    success = new UserDocument();
                    success.read(iprot_);
                } else {
                    TProtocolUtil.skip(iprot_, field.type);
                }
                iprot_.readFieldEnd();
            }
            iprot_.readStructEnd();
            iprot_.readMessageEnd();
            if (success == null) {
                throw new TApplicationException(TApplicationException.MISSING_RESULT,
                        "authenticate failed: unknown result");
            }
            return success;
        }
    }

    /** The server side: reads one call, hands it to the Iface, writes the reply or the refusal. */
    public static class Processor implements TProcessor {

        private final Iface iface;

        public Processor(Iface iface) {
            this.iface = iface;
        }

        @Override
        public void process(TProtocol in, TProtocol out) throws TException {
            TMessage msg = in.readMessageBegin();
            String secureId = null;
            String signature = null;
            String module = null;
            long timestamp = 0;
            int nonce = 0;
            in.readStructBegin();
            for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
                if (field.id == 1 && field.type == TType.STRING) {
                    secureId = in.readString();
                } else if (field.id == 2 && field.type == TType.I64) {
                    timestamp = in.readI64();
                } else if (field.id == 3 && field.type == TType.I32) {
                    nonce = in.readI32();
                } else if (field.id == 4 && field.type == TType.STRING) {
                    signature = in.readString();
                } else if (field.id == 5 && field.type == TType.STRING) {
                    module = in.readString();
                } else {
                    TProtocolUtil.skip(in, field.type);
                }
                in.readFieldEnd();
            }
            in.readStructEnd();
            in.readMessageEnd();

            UserDocument user = null;
            TApplicationException refusal = null;
            if (!"authenticate".equals(msg.name)) {
                refusal = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
            } else {
                try {
                    user = iface.authenticate(secureId, timestamp, nonce, signature, module);
                } catch (TException e) {
                    refusal = new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
                }
            }
            if (refusal != null) {
                out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                refusal.write(out);
            } else {
                out.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
                out.writeStructBegin(new TStruct("authenticate_result"));
                out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
                user.write(out);
                out.writeFieldEnd();
                out.writeFieldStop();
                out.writeStructEnd();
            }
            out.writeMessageEnd();
            out.getTransport().flush();
        }
    }
}
