/*
 * A worker thread that posts one XML request to a registration server over HTTP and reads fields
 * out of the XML answer. The constructor appends coverage parameters to all four URLs and then
 * picks the target URL for the connect type. run polls every 500 ms until startConnection moves
 * the state to attempting or dvzStop sets the stop flag. Once started, run creates the HTTP client
 * and reports to the ConnectionCallback with the caller's identifier, but sends nothing itself.
 * sendRequest needs that client, plus mRequest filled by one of the write methods, and the tag
 * getters then parse mAnswer.
 */
package com.quanetro.dxtg.common.android;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class RegistrationConnection extends Thread
{	
    /**
     * Size of each read from the response stream in sendRequest.
     */
    static final int BUFFER_CHUNK_SIZE = 256;
	/**
	 * Written by startConnection on the caller's thread and read by run's polling loop; only the
	 * two STATE values below are used.
	 */
	private int mState = 0;
	private static final int STATE_NOT_RUNNING = 0;
	private static final int STATE_ATTEMPTING_CONNECTION = 100;
	
	private int mCallerIdentifier = 0;
	/**
	 * Volatile so that a dvzStop call from another thread is seen by run's polling loop; run also
	 * sets it after the callback returns.
	 */
	private volatile boolean mStop = false;
	
	// Request types understood by the registration server
    static final int CONNECT_TYPE_STATUS             = 0;
    static final int CONNECT_TYPE_AUTHENTICATION     = 1;
    static final int CONNECT_TYPE_REGISTER_LITE      = 2;
    static final int CONNECT_TYPE_REGISTER_FULL      = 3;
    static final int CONNECT_TYPE_UPDATE_REGI        = 4;
	
    private ConnectionCallback mCaller = null;
    
    
	// The system property registration.server replaces the server address (e.g. a local stand-in).
	String mServer = System.getProperty("registration.server", "https://webcomm.vendor.example/");
	/**
	 * Each URL is built from mServer at construction and then extended once by checkCoverageType.
	 */
	String mStatusConnectionURL = mServer + "rc10.html";
	String mRegistrationURL = mServer + "rc8.html";
	String mAuthenticationURL = mServer + "rc1.html";
	String mUpdateRegiInfoURL = mServer + "rc14.html";
    
	// Url used by the current registration request.
    int mConnectType = CONNECT_TYPE_STATUS;
    /**
     * Set in the constructor; it stays null for a connect type outside the five constants, since
     * the switch has no case for it.
     */
    String mConnectURL = null;

    
    /**
     * mRequest is the XML body posted by sendRequest. mAnswer holds the raw body of the last 200
     * reply and is the only input to the tag getters.
     */
    String mRequest = null;
    String mAnswer = null;
	/**
	 * Guards checkCoverageType so the suffix is appended at most once per instance.
	 */
	private boolean mCoverageChecked = false;
    
    private DefaultHttpClient mHttpClient = null;
    private ClientConnectionManager mConnectionMgr = null;
    /**
     * The request currently inside execute, kept so that dvzStop can abort it.
     */
    private HttpPost mpCurrHttpMethod = null;
    
    // Constructor
    // Picks the server URL matching the requested connection type
    // -------------
    RegistrationConnection(final int connectType, 
    					   final ConnectionCallback caller, 
    					   final int coverageType)
    {
        mCaller = caller;
        mState = STATE_NOT_RUNNING;

        // Must run before the switch below, because the switch copies whichever URL string is
        // current; run afterwards, mConnectURL would lack the suffix.
        checkCoverageType(coverageType);
        
        mConnectType = connectType;
        
		switch(mConnectType)
		{
			case CONNECT_TYPE_STATUS:
				mConnectURL = mStatusConnectionURL;
				break;
				
			case CONNECT_TYPE_AUTHENTICATION:
				mConnectURL = mAuthenticationURL;
				break;
				
			case CONNECT_TYPE_REGISTER_LITE:
			// Both registration types share one URL, and writeRegistrationRequest tells them apart
			// through the RegiSourceQual element.
			case CONNECT_TYPE_REGISTER_FULL:
				mConnectURL = mRegistrationURL;
				break;
			
			case CONNECT_TYPE_UPDATE_REGI:
				mConnectURL = mUpdateRegiInfoURL;
				break;
		}
    }

    
    public void writeAuthenticationRequest()
    {
    	// The body has no variable parts, so every authentication request is identical.
    	StringBuffer authXML = new StringBuffer();
    	
    	authXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	authXML.append("<Webcomm>");
    	authXML.append("<DvzXmlVers>1.00</DvzXmlVers>");
    	authXML.append("<RequestCode>1</RequestCode>");
    	authXML.append("<ServiceType>RGADD</ServiceType>");
    	authXML.append("</Webcomm>");
    	
    	mRequest = new String(authXML);
    }

    
    public void writeRegistrationRequest(final String key, final String regiNumber)
    {
    	StringBuffer regiXML = new StringBuffer();
    	// The language code comes from the app's string resources through the shared
    	// DocsToGoDefs.mResources and is upper-cased, so a resource value of en becomes EN.
    	String lang = DocsToGoDefs.mResources.getString(R.string.STR_LANGUAGE).toUpperCase();
    	
    	regiXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	regiXML.append("<Webcomm>");
    	regiXML.append("<DvzXmlVers>1.00</DvzXmlVers>");
    	regiXML.append("<RequestCode>8</RequestCode>");
    	regiXML.append("<EchoInput>0</EchoInput>");
    	regiXML.append("<HHLang>");
    	regiXML.append(lang);
    	regiXML.append("</HHLang>");
    	regiXML.append("<NoConfEmail></NoConfEmail>");
    	regiXML.append("<WCDSC>");
    	regiXML.append(key);
    	regiXML.append("</WCDSC>");
    	regiXML.append("<CustIP></CustIP>");
    	regiXML.append("<RqstrIP></RqstrIP>");
    	regiXML.append("<LnkToRgFull></LnkToRgFull>");
    	// User fields are read from the static RegistrationUserInfoScreenActivity.regiInfo, which
    	// has to be filled before this call; StringBuffer.append writes a null field as the text
    	// null.
    	regiXML.append("<UsrFirstName>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.firstName); regiXML.append("</UsrFirstName>");
    	regiXML.append("<UsrMidInit>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.miName); regiXML.append("</UsrMidInit>");
    	regiXML.append("<UsrLastName>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.lastName); regiXML.append("</UsrLastName>");
    	regiXML.append("<UsrCompany>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.company); regiXML.append("</UsrCompany>");
    	regiXML.append("<UsrAdd1>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.address1); regiXML.append("</UsrAdd1>");
    	regiXML.append("<UsrAdd2>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.address2); regiXML.append("</UsrAdd2>");
    	regiXML.append("<UsrAdd3></UsrAdd3>");
    	regiXML.append("<UsrAdd4></UsrAdd4>");
    	regiXML.append("<UsrCity>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.city); regiXML.append("</UsrCity>");
    	regiXML.append("<UsrState>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.state); regiXML.append("</UsrState>");
    	regiXML.append("<UsrZip>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.zip); regiXML.append("</UsrZip>");
    	regiXML.append("<UsrZipExt>"); regiXML.append("</UsrZipExt>");
    	regiXML.append("<UsrCtry>"); regiXML.append("</UsrCtry>");
    	regiXML.append("<UsrPhone>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.phone); regiXML.append("</UsrPhone>");
    	regiXML.append("<UsrFax>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.fax); regiXML.append("</UsrFax>");
    	regiXML.append("<UsrEmail>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.email); regiXML.append("</UsrEmail>");
    	regiXML.append("<UsrCustType></UsrCustType>");
    	regiXML.append("<UsrPrf3Pt>NA</UsrPrf3Pt>");
    	regiXML.append("<UsrPrfNws>NA</UsrPrfNws>");
    	regiXML.append("<UsrPrfEms>"); regiXML.append(String.valueOf(RegistrationUserInfoScreenActivity.regiInfo.upgradeOffers)); regiXML.append("</UsrPrfEms>");
    	regiXML.append("<CustCftoken></CustCftoken>");
    	regiXML.append("<RgFull>"); regiXML.append(regiNumber); regiXML.append("</RgFull>");
    	regiXML.append("<HWSetup></HWSetup>");
    	regiXML.append("<RegiSource>WCAMKT</RegiSource>");
    	// Only the lite connect type sends LITE; full registration sends an empty qualifier.
    	if (mConnectType == CONNECT_TYPE_REGISTER_LITE)
    		regiXML.append("<RegiSourceQual>LITE</RegiSourceQual>");
    	else
    		regiXML.append("<RegiSourceQual></RegiSourceQual>");
    	regiXML.append("<ProdInclWith></ProdInclWith>");
    	regiXML.append("<PurForm></PurForm>");
    	regiXML.append("<PurDate></PurDate>");
    	regiXML.append("<PurCity></PurCity>");
    	regiXML.append("<PurState></PurState>");
    	regiXML.append("<PurCtry></PurCtry>");
        regiXML.append("<HHUID>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.deviceID); regiXML.append("</HHUID>");
        regiXML.append("<HHManuf></HHManuf>");
        regiXML.append("<HHModel>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.deviceModel); regiXML.append("</HHModel>");
        regiXML.append("<HHSerial></HHSerial>");
        regiXML.append("<HHOS></HHOS>");
        regiXML.append("<HHOSVer>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.deviceVersion); regiXML.append("</HHOSVer>");
    	regiXML.append("<MPName>"); regiXML.append(RegistrationUserInfoScreenActivity.regiInfo.MPName); regiXML.append("</MPName>");
        regiXML.append("</Webcomm>");
        
        mRequest = new String(regiXML);
    }
    
    
    /**
     * A coverageType of 1 appends ;deviceside=true;interface=wifi to each of the four URLs, and
     * any other value appends only ;deviceside=true.
     */
    private void checkCoverageType(final int coverageType) 
	{
		if( !mCoverageChecked ) {
			if(coverageType == 1) {
				final String deviceSide = ";deviceside=true;interface=wifi";
				mStatusConnectionURL = mStatusConnectionURL.concat(deviceSide);
				mRegistrationURL = mRegistrationURL.concat(deviceSide);
				mAuthenticationURL = mAuthenticationURL.concat(deviceSide);
				mUpdateRegiInfoURL = mUpdateRegiInfoURL.concat(deviceSide);
			} else {
				final String defaultParam = ";deviceside=true";
				mStatusConnectionURL = mStatusConnectionURL.concat(defaultParam);
				mRegistrationURL = mRegistrationURL.concat(defaultParam);
				mAuthenticationURL = mAuthenticationURL.concat(defaultParam);
				mUpdateRegiInfoURL = mUpdateRegiInfoURL.concat(defaultParam);
			}
			mCoverageChecked = true;
		}
	}
    
    
    // --------------------------------------
    // Signal the running thread
    // -> it will attempt to connect as soon as possible
    // --------------------------------------
    public void startConnection(final int connectionIdentifier)
    {
    	// run hands this identifier back through connectionSuccess once it sees the attempting
    	// state.
    	mCallerIdentifier = connectionIdentifier;
    	mState = STATE_ATTEMPTING_CONNECTION;
    }
    
    public void dvzStop()
    {
    	mStop = true;
    	// Aborting the in-flight request and shutting down the manager make a blocked execute in
    	// sendRequest throw, which its catch turns into a false result.
    	if (mpCurrHttpMethod != null) {
    		mpCurrHttpMethod.abort(); // Closing connection will stop long synchronous call
    		mConnectionMgr.shutdown();
    	}
    }
    
    
    // ---------------------------
    // thread main method
    // ---------------------------
    @Override
    public void run()
    {
    	// Polls rather than waiting on a lock; an interrupt only cuts one sleep short, and the
    	// loop re-checks both conditions.
    	while( (mState != STATE_ATTEMPTING_CONNECTION) && !mStop ) {
    		try {
    			sleep(500);
    		} catch (final InterruptedException e) {} // interruption caught.
    	}
    	
    	// A stop requested before start skips client creation and the callback entirely.
    	if ( !mStop ) {
	        mState = STATE_NOT_RUNNING;
            setUpConnection();
            // Called whatever setUpConnection returns, which is always true, and the callback runs
            // on this thread.
            mCaller.connectionSuccess(mCallerIdentifier);
            mStop = true;
    	}
    }
    
    
    private boolean setUpConnection() {
    	final HttpParams params = new BasicHttpParams();
        // Turns off Expect: 100-continue, so the POST body goes out with the headers instead of
        // waiting for an interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        mHttpClient = new DefaultHttpClient(params);
        // Kept so that dvzStop can shut it down.
        mConnectionMgr = mHttpClient.getConnectionManager();
        
        return true;
    }
    
    public boolean sendRequest() {
    	boolean toReturn = false;
    	InputStream is = null;
    	
        try {
        	final HttpPost method = buildHttpPost();
        	// Stored before execute so dvzStop can abort it, and cleared once execute returns
        	// normally; an exception leaves it set.
        	mpCurrHttpMethod = method;
        	final HttpResponse response = mHttpClient.execute(method);
        	mpCurrHttpMethod = null;
        	final StatusLine status = response.getStatusLine();
        	// Only a 200 reply is read; any other status leaves mAnswer unchanged and returns
        	// false.
        	if(status.getStatusCode() == 200) {
	        	is = response.getEntity().getContent();
	        	
	        	final byte[] buf = new byte[BUFFER_CHUNK_SIZE];
	        	final StringBuffer out = new StringBuffer();
	        	while (true) {
	        		// read returns -1 at end of stream, and the loop ends on any count that is not
	        		// positive; only then is mAnswer replaced and true returned.
	        		final int nb = is.read(buf, 0, buf.length);
	        		if (nb <= 0)
	        		{
	        			mAnswer = out.toString();
	        			toReturn = true;
	        			break;
	        		}
	        		out.append(new String(buf, 0, nb));
	        	}
        	}
    		if (is != null)
    		{
    			is.close();
    		}
        } catch (final Throwable e) {
        	e.printStackTrace();
			if (is != null) {
				try { is.close(); } catch (final IOException e1) { e1.printStackTrace(); }
			}
        }
        return toReturn;
    }
    
    /**
     * Wraps mRequest as a UTF-8 text/xml entity for mConnectURL. A failure while encoding, such as
     * a null mRequest, is logged and leaves the body empty.
     */
    private HttpPost buildHttpPost() throws IOException {
  		final ByteArrayOutputStream postData = new ByteArrayOutputStream();
  		final HttpPost method = new HttpPost(mConnectURL);
  		
  		try {
  			// Request body is sent as UTF-8
  			postData.write(mRequest.getBytes("UTF-8"));
  		} catch (Throwable e) {
  			e.printStackTrace();
  		}
  		final ByteArrayEntity in = new ByteArrayEntity(postData.toByteArray());
      	postData.close();
  		in.setContentType("text/xml; charset=\"utf-8\"");
        method.setEntity(in);
        
  		return method;
    }
    
    /**
     * Returns -1 when there is no answer, no RC element, or RC text that is not an integer; for
     * example, <RC>0</RC> gives 0.
     */
    public int getStatusReturnCode() {
    	int toReturn = -1;
    	
    	final String RC = getXmlInfoFromTag("RC");
    	if (RC != null) {
    		try {
    			toReturn = Integer.parseInt(RC);
    		} catch (NumberFormatException e) {} // ignore exception
    	}
    	
    	return toReturn;
    }

    
    /**
     * Each getter reads one element of the last answer and returns null when there is no answer or
     * the closing tag is missing.
     */
    public String getAuthenticationkey() {
    	return getXmlInfoFromTag("WCDSC");
    }
    
    public String getRegistrationErrorString() {
    	return getXmlInfoFromTag("RCMsg");
    }

    
    public String getRegistrationNumber() {
    	return getXmlInfoFromTag("RgFullSaved");
    }
    
    
    public String getActivationKey() {
    	return getXmlInfoFromTag("ActKeySaved");
    }
    
    /**
     * Same as getActivationKey, but reads the ActKey element instead of ActKeySaved.
     */
    public String getActivationKeyFromStatus() {
    	return getXmlInfoFromTag("ActKey");
    }
    
    /**
     * Takes the text between the first opening and the first closing tag. For tag RC in
     * <RC>12</RC>, the text starts at the index of <RC> plus 4 (the tag's length 2 plus the two
     * angle brackets) and yields 12.
     */
    private String getXmlInfoFromTag(final String tag) {
    	String tagInfo = null;
    	
    	if( mAnswer == null ) {
    		tagInfo = null;
    	}
    	else {
	    	final int tagStartIndex = mAnswer.indexOf("<" + tag + ">");
	    	final int tagEndIndex = mAnswer.indexOf("</" + tag + ">");
	    	if( tagEndIndex > tagStartIndex ) {
	    		tagInfo = mAnswer.substring(tagStartIndex + tag.length() + 2, tagEndIndex);
	    	}
    	}
    	
    	return tagInfo;
    }
    
}
