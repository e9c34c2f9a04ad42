package com.daltetra.mcmsdk.interfaces;

import com.daltetra.mcmsdk.datamodel.AlertVersionData;

/**
 * Callback given the transcoder URL and version alert data once the transcoder is parsed.
 */
public interface ITranscoderFinish {

	void onFinishParseTranscoder(String transcoder, AlertVersionData alertVersionData);

}
