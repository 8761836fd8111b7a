// Stand-in for the TBDS portal's user record (com.tencent.tbds.rpc.portal.UserDocument), the Thrift struct
// UserDocument { 1: string userName } that PortalCommonService.authenticate answers with.
package com.tencent.tbds.rpc.portal;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class UserDocument {

    private String userName;

    public UserDocument() {
    }

    public UserDocument(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    void write(TProtocol out) throws TException {
        out.writeStructBegin(new TStruct("UserDocument"));
        if (userName != null) {
            out.writeFieldBegin(new TField("userName", TType.STRING, (short) 1));
            out.writeString(userName);
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    void read(TProtocol in) throws TException {
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.STRING) {
                userName = in.readString();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
    }
}
