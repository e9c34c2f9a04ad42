package com.daltetra.mcmsdk.interfaces;

import com.daltetra.mcmsdk.datamodel.AlertVersionData;

/**
 * Callback given the connection type and version alert data once the transcoder is parsed.
 */
public interface ITranscoderFinish {

	void onFinishParseTranscoder(String typeConnection, AlertVersionData alertVersionData);

}
