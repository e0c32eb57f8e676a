package bea.jolt;

import java.io.IOException;

/**
 * This class subclasses JoltRequest.
 */
public class JoltRemoteService extends JoltRequest implements Message {

    private JoltDefinition  s_def;      /* Service definition. */
    /**
     * s_ibuf holds the reply fields read by the get methods.
     */
    private JoltMessage     s_ibuf;     /* Jolt input buffer. */
    /**
     * s_obuf holds the request fields set by the add and set methods. getInputs returns this
     * buffer and getOutputs returns s_ibuf.
     */
    private JoltMessage     s_obuf;     /* Jolt output buffer. */

    /*
     * Deletes a JoltRemoteService object.
     */
    protected void finalize()  {
	// The null checks matter because done() nulls both buffers.
	if (s_ibuf != null) s_ibuf.clear();
	if (s_obuf != null) s_obuf.clear();
    }

    /**
     * Starts with no session or definition. setSession and setDefinition must both run before
     * call().
     */
    protected JoltRemoteService() {
	super(null);
    }

    protected void setSession(Session session) {
	this.r_session = session;
    }

    protected void setDefinition(JoltDefinition definition) {
	this.s_def = definition;
	// Replaces both buffers, so any fields already set are discarded.
	s_ibuf = new JoltMessage(s_def);
	s_obuf = new JoltMessage(s_def);
    }

    public JoltRemoteService(String serviceName, Session session)
    throws ServiceException {
	super(session);
	// The check comes after super(session) because the superclass call must be first.
	if(session == null || session.isValid() == false)
	    throw (new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException")));
	try {
	    // Version 0 skips the version check in init, so JoltVersionException cannot come from
	    // here.
	    init(serviceName, 0);
	} catch (JoltVersionException e) {
	    // Never happens
	}
    }

    public JoltRemoteService(String serviceName, Session session, int version)
    throws ServiceException, JoltVersionException {
	super(session);
	if(session == null || session.isValid() == false)
	    throw (new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException")));
	init(serviceName, version);
    }


    private void init(String serviceName, int version)
    throws ServiceException, JoltVersionException {
	try {
	    // Service definitions are looked up under the "SVC" category.
	    s_def = r_session.getDefinition("SVC", serviceName);
	    if (s_def == null)
		throw (new ServiceException(6, this, Jolt.getString("Service_is_not_available") + serviceName, null));
	} catch (DefinitionException e) {
	    throw new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException_2") + serviceName, e);
	}

	// Version 0 accepts whatever version the definition has. On a mismatch, s_def is cleared and
	// the buffers are not created.
	if (version != 0 && version != s_def.getVersion()) {
	    int oversion = s_def.getVersion();
	    s_def = null;
	    throw new JoltVersionException(Jolt.getString("JoltRemoteService_throw_new_JoltVersionException") + oversion + Jolt.getString("for_service") + serviceName);
	}

	s_ibuf = new JoltMessage(s_def);
	s_obuf = new JoltMessage(s_def);
    }

    /**
     * After this, calls, getName, toString and clear all dereference null fields, so the object
     * cannot be used again.
     */
    public void done() {
	if (s_ibuf != null) {
	    s_ibuf.clear();
	    s_ibuf = null;
	}
	if (s_obuf != null) {
	    s_obuf.clear();
	    s_obuf = null;
	}
	s_def = null;
    }

    public int getRequestType() {
	return (7);
    }

    public String getName() {
	return (s_def.getName());
    }

    public int getApplicationCode() {
	return (r_clientData);
    }

    public JoltDefinition getDefinition() {
	return s_def;
    }

    public void call(Transaction trn) throws TransactionException, ServiceException, ApplicationException {
	// Passes null principal and realm.
	call(trn, null, null);
    }

    public void call(Transaction trn, String pname, String realm) throws TransactionException, ServiceException, ApplicationException {
	JoOutMsg ostruct;

	// Flag bit 4 marks a call made outside a transaction. r_flags persists between calls, so the
	// bit is set or cleared on every call.
	if (trn == null) {
	    r_flags |= 4;
	} else {
	    // The transaction must belong to this session; the first call made in it begins it.
	    if (trn.getSession() != r_session)
		throw (new TransactionException(Jolt.getString("JoltRemoteService_throw_new_TransactionException")));
	    if (trn.getTransactionID() == null)
		trn.begin();
	    r_flags &= ~4;
	}

	// Reset so that a value from an earlier reply cannot survive a failed call.
	r_clientData = 0;

	ostruct = encodeCALL(pname, realm);

	/* Hold a share lock on the session monitor while in send() or recv(). */
	LockMonitor lm = r_session.getMonitor();
	// The share lock covers both send and recv. The finally block releases it on every exit path.
	lm.getShareLock();
	try {
	    int msgid = r_session.send(ostruct.getBuf(), ostruct.getLength());
	    // The transaction learns the outstanding message ID before the reply is awaited.
	    if (trn != null) trn.join(this, msgid);

	    //Now, await the reply.
	    byte tmpbuf[];
	    // With bit 2 set, recv is given flags 0 explicitly. Otherwise, a call outside a
	    // transaction uses the session's default recv.
	    if ((r_flags & 2) != 0) {
		tmpbuf = r_session.recv(msgid, 0L);
	    } else {
		if (trn == null) {
		    tmpbuf = r_session.recv(msgid);
		} else {
		    long flags = 0L;
		    // A combined timeout is passed only when both values are positive; otherwise flags
		    // stays 0. For example, 30 s and 5000 ms give 35000 ms.
		    if ((r_flags & 2) == 0 &&
			    trn.getTimeOut() > 0 &&
			    r_session.getRcvTimeOut() > 0) {
			// Note: TimeOut is in secs, and RcvTimeOut in msecs.
			flags = trn.getTimeOut() * 1000L + r_session.getRcvTimeOut();
		    }
		    tmpbuf = r_session.recv(msgid, flags);
		    trn.remove(this);
		}
	    }
	    // No reply becomes TransactionException code 1.
	    if (tmpbuf != null) decodeCALL(new JoInMsg(tmpbuf), trn!=null);
	    else throw (new TransactionException(1, this, s_def.getName(), null)); }
	catch (SessionException e ) {
	    throw (new ServiceException(toString() + "call()", e)); }
	catch (IOException ee) {
	    // I/O failures are reported as ServiceException code 101.
	    throw (new ServiceException(101, this, toString() + ".call()", ee)); }
	finally {
	    lm.releaseLock();
	}
    }

    private JoOutMsg encodeCALL(String pname, String realm) {
	// The request is message type 200, and decodeCALL requires a 201 reply.
	JoOutMsg ostruct = new JoOutMsg(r_session.getSessionID(), (short) 200);
	// jolti18nFlag selects which overload encodes the service name.
	if(SBuffer.jolti18nFlag)
	    ostruct.add(JMsgParm.PARM_NAME, s_def.getName());
	else
	    ostruct.add(JMsgParm.PARM_NAME, s_def.getName(), 0);
	ostruct.add(JMsgParm.PARM_VERSION, s_def.getVersion());
	ostruct.add(JMsgParm.PARM_FLAGS, r_flags);
	// Priority is sent only when non-zero, so 0 leaves the server default.
	if(r_priority != 0)
	    ostruct.add(JMsgParm.PARM_PRIORITY, r_priority);

	ostruct.add(JMsgParm.PARM_PRINCIPALNAME, pname);
	ostruct.add(JMsgParm.PARM_REALM, realm);

	SOutputBuffer sob = new SOutputBuffer();
	// The request fields set by the caller travel as PARM_DATA.
	s_obuf.serialize(sob);
	ostruct.add(JMsgParm.PARM_DATA, sob);

	return ostruct;
    }

    private void decodeCALL(JoInMsg istruct, boolean istran)
    throws ServiceException, ApplicationException, TransactionException {
	if(!validateProtocol(istruct, (short) 201))
	    throw (new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException_3")));

	try {
	    // The client data is read before errno is checked, so getApplicationCode holds the
	    // server's value even when an exception follows.
	    r_clientData = istruct.getInt(JMsgParm.PARM_CLIENTDATA, 0);

	    SInputBuffer sib = istruct.getStruct(JMsgParm.PARM_DATA, null);
	    // A reply without data clears s_ibuf so no fields from an earlier reply remain.
	    if(sib == null)
		s_ibuf.clear();
	    else
		s_ibuf.unserialize(sib, null);

	    int postCallErrno;
	    if((postCallErrno = istruct.getInt(JMsgParm.PARM_ERRNO, 0)) != 0) {
		// Errno 11 becomes ApplicationException. Errno 13 inside a transaction becomes
		// TransactionException. Any other non-zero errno becomes ServiceException carrying the
		// extended errno and reason.
		if (postCallErrno == 11)
		    throw new ApplicationException(r_clientData, this, istruct.getString(JMsgParm.PARM_REASON, null));
		// Throw TransactionException instead of ServiceException
		// if in transaction.
		else if (istran && postCallErrno == 13)
		    throw new TransactionException(postCallErrno, this, istruct.getString(JMsgParm.PARM_REASON, null), null);
		else {
		    throw new ServiceException(postCallErrno, this,
		        istruct.getString(JMsgParm.PARM_REASON, null),
			istruct.getInt(JMsgParm.PARM_E_ERRNO, 0),
			istruct.getString(JMsgParm.PARM_E_REASON, null));
		}
	    }
	} catch (IOException e) {
	    throw new ServiceException(toString() + ".decodeCALL()", e);
	} catch (MessageException e) {
	    throw new ServiceException(toString() + ".decodeCALL()", e);
	}
	/* end try */
    }

    public String toString() {
	return (this.getClass().getName() + '(' + s_def.getName() + ')');
    }

    /* Message Implementation */

    /**
     * clear() method.  Implements the Message interface.
     */
    public void clear() {
	// Also drops the transaction and recv bits and the priority, not just the field values.
	r_flags = 0;
	r_priority = 0;

	s_ibuf.clear();
	s_obuf.clear();
    }

    /**
     * addByte() method.  Implements the Message interface.
     * This method adds a byte value to the specified field.
     * This method appends a byte value to the repeating field.
     */
    public void addByte(String name, byte value)
    { s_obuf.addByte(name, value); }

    /**
     * addShort() method.  Implements the Message interface.
     * This method adds a short value to the specified field.
     * This method appends a short value to the repeating field.
     */
    public void addShort(String name, short value)
    { s_obuf.addShort(name, value); }

    /**
     * addInt() method.  Implements the Message interface.
     * This method adds a int value to the specified field.
     * This method appends a int value to the repeating field.
     */
    public void addInt(String name, int value)
    { s_obuf.addInt(name, value); }

    /**
     * addFloat() method.  Implements the Message interface.
     * This method adds a float value to the specified field.
     * This method appends a float value to the repeating field.
     */
    public void addFloat(String name, float value)
    { s_obuf.addFloat(name, value); }

    /**
     * addDouble() method.  Implements the Message interface.
     * This method adds a double value to the specified field.
     * This method appends a double value to the repeating field.
     */
    public void addDouble(String name, double value)
    { s_obuf.addDouble(name, value); }

    /**
     * addString() method.  Implements the Message interface.
     * This method adds a string value to the specified field.
     * This method appends a string value to the repeating field.
     */
    public void addString(String name, String value)
    { s_obuf.addString(name, value); }

    /**
     * addBytes() method.  Implements the Message interface.
     * This method adds an array of bytes value to the specified field.
     * This method appends an array of bytes value to the repeating field.
     */
    public void addBytes(String name, byte value[], int length)
    { s_obuf.addBytes(name, value, length); }

    /**
     * setByte() method.  Implements the Message interface.
     */
    public void setByte(String name, byte value)
    { s_obuf.setByte(name, value); }

    /**
     * setShort() method.  Implements the Message interface.
     */
    public void setShort(String name, short value)
    { s_obuf.setShort(name, value); }

    /**
     * setInt() method.  Implements the Message interface.
     */
    public void setInt(String name, int value)
    { s_obuf.setInt(name, value); }

    /**
     * setFloat() method.  Implements the Message interface.
     */
    public void setFloat(String name, float value)
    { s_obuf.setFloat(name, value); }

    /**
     * setDouble() method.  Implements the Message interface.
     */
    public void setDouble(String name, double value)
    { s_obuf.setDouble(name, value); }

    /**
     * setString() method.  Implements the Message interface.
     */
    public void setString(String name, String value)
    { s_obuf.setString(name, value); }

    /**
     * setBytes() method.  Implements the Message interface.
     */
    public void setBytes(String name, byte value[], int length)
    { s_obuf.setBytes(name, value, length); }

    /**
     * setByteItem() method.  Implements the Message interface.
     */
    public void setByteItem(String name, int item, byte value)
    { s_obuf.setByteItem(name, item, value); }

    /**
     * setShortItem() method.  Implements the Message interface.
     */
    public void setShortItem(String name, int item, short value)
    { s_obuf.setShortItem(name, item, value); }

    /**
     * setIntItem() method.  Implements the Message interface.
     */
    public void setIntItem(String name, int item, int value)
    { s_obuf.setIntItem(name, item, value); }

    /**
     * setFloatItem() method.  Implements the Message interface.
     */
    public void setFloatItem(String name, int item, float value)
    { s_obuf.setFloatItem(name, item, value); }

    /**
     * setDoubleItem() method.  Implements the Message interface.
     */
    public void setDoubleItem(String name, int item, double value)
    { s_obuf.setDoubleItem(name, item, value); }

    /**
     * setStringItem() method.  Implements the Message interface.
     */
    public void setStringItem(String name, int item, String value)
    { s_obuf.setStringItem(name, item, value); }

    /**
     * setBytesItem() method.  Implements the Message interface.
     */
    public void setBytesItem(String name, int item, byte value[], int length)
    { s_obuf.setBytesItem(name, item, value, length); }

    /**
     * delete() method.  Implements the Message interface.
     */
    public void delete(String name)
    { s_obuf.delete(name); }

    /**
     * deleteItem() method.  Implements the Message interface.
     */
    public void deleteItem(String name, int item)
    { s_obuf.deleteItem(name, item); }

    /**
     * getOccurrenceCount() method.  Implements the Message interface.
     * This method returns the number of occurrences in a repeating field.
     */
    public int getOccurrenceCount(String name)
    { return (s_ibuf.getOccurrenceCount(name)); }

    /**
     * getByteDef() method.  Implements the Message Interface.
     * This method returns the value of the specified Byte field
     * Or the default value if Field is not present.
     * 
     * @param name String containing the name of the field.
     * @param defval the default value.
     * @return The value of the field (byte).
     */
    public byte getByteDef(String name, byte defval)
    { return (s_ibuf.getByteDef(name, defval));}

    /**
     * getShortDef() method.  Implements the Message Interface.
     * Like getByteDef but for short type
     * @see JoltRemoteService#getByteDef
     */
    public short getShortDef(String name, short defval)
    { return (s_ibuf.getShortDef(name, defval));}

    /**
     * getIntDef() method.  Implements the Message Interface.
     * Like getByteDef but for int type
     * @see JoltRemoteService#getByteDef
     */
    public int getIntDef(String name, int defval)
    { return (s_ibuf.getIntDef(name, defval));}

    /**
     * getFloatDef() method.  Implements the Message Interface.
     * Like getByteDef but for float type
     * @see JoltRemoteService#getByteDef
     */
    public float getFloatDef(String name, float defval)
    { return (s_ibuf.getFloatDef(name, defval));}

    /**
     * getDoubleDef() method.  Implements the Message Interface.
     * Like getByteDef but for double type
     * @see JoltRemoteService#getByteDef
     */
    public double getDoubleDef(String name, double defval)
    { return (s_ibuf.getDoubleDef(name, defval));}

    /**
     * getStringDef() method.  Implements the Message Interface.
     * Like getByteDef but for String type
     * @see JoltRemoteService#getByteDef
     */
    public String getStringDef(String name, String defval)
    { return (s_ibuf.getStringDef(name, defval));}

    /**
     * getBytesDef() method.  Implements the Message Interface.
     * Like getByteDef but for byte array type.
     * @see JoltRemoteService#getByteDef
     */
    public byte[] getBytesDef(String name, byte[] valret) {
	return (s_ibuf.getBytesDef(name, valret));
    }

    /**
     * getByteItemDef() method.  Implements the Message Interface.
     * This method returns the value of the item in a repeating Byte field
     * or the given default value.
     *
     * @access role_applications build_client way_getting_messages_byte.
     * @param name String containing the name of the field.
     * @param item Integer containing the element number of the field.
     * @param defval contains the default return value to be returned
     *  if field not present
     * @return The value of the field (byte). defval if field not preset
     */
    public byte getByteItemDef(String name, int item, byte defval) 
    { return (s_ibuf.getByteItemDef(name, item, defval));}

    /**
     * getShortItemDef() method.  Implements the Message Interface.
     * Like getByteItemDef but for short type
     * @see JoltRemoteService#getByteItemDef
     */
    public short getShortItemDef(String name, int item, short defval)
    { return (s_ibuf.getShortItemDef(name, item, defval));}

    /**
     * getIntItemDef() method.  Implements the Message Interface.
     * Like getByteItemDef but for int type
     * @see JoltRemoteService#getByteItemDef
     */
    public int getIntItemDef(String name, int item, int defval)
    { return (s_ibuf.getIntItemDef(name, item, defval));}

    /**
     * getFloatItemDef() method.  Implements the Message Interface.
     * Like getByteItemDef but for float type
     * @see JoltRemoteService#getByteItemDef
     */
    public float getFloatItemDef(String name, int item, float defval)
    { return (s_ibuf.getFloatItemDef(name, item, defval));}

    /**
     * getDoubleItemDef() method.  Implements the Message Interface.
     * Like getByteItemDef but for double type
     * @see JoltRemoteService#getByteItemDef
     */
    public double getDoubleItemDef(String name, int item, double defval)
    { return (s_ibuf.getDoubleItemDef(name, item, defval));}

    /**
     * getStringItemDef() method.  Implements the Message Interface.
     * Like getByteItemDef but for String type
     * @see JoltRemoteService#getByteItemDef
     */
    public String getStringItemDef(String name, int item, String defval)
    { return (s_ibuf.getStringItemDef(name, item, defval));}

    /**
     * getBytesItemDef() method.  Implements the Message Interface.
     * Like getByteItemDef but for byte array type
     * @see JoltRemoteService#getByteItemDef
     */
    public byte[] getBytesItemDef(String name, int item, byte[] defval) {
	return (s_ibuf.getBytesItemDef(name, item, defval));
    }
    
    /**
     * getInputs() method.  Implements the Message interface.
     */
    public JoltMessage getInputs()
    { return (s_obuf); }

    /**
     * getOutputs() method.  Implements the Message interface.
     */
    public JoltMessage getOutputs()
    { return (s_ibuf); }

}
