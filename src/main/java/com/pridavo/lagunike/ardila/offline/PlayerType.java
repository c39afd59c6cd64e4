package com.pridavo.lagunike.ardila.offline;

/** How remote tracks are played: streamed, or downloaded first. */
enum PlayerType {
	STREAM,
	DOWNLOAD
}
