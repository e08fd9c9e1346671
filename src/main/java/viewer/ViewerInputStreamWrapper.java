/*
 * Counts the bytes that pass through read and skip on a stream buffered to the given size, and
 * reports each increase to an optional listener. The listener gets the count, the total and a
 * fraction of that total. Mark is refused so that the count only ever grows.
 */
package viewer;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 読み込んだバイト数を数え、進捗をリスナーに知らせるInputStream
 */
public class ViewerInputStreamWrapper extends FilterInputStream
{
	private long lngBytesLoaded = 0;
	private long lngBytesTotal;
	private InputStreamProgressListener mProgressListener;
	
	/**
	 * @param inputStream 元のストリーム
	 * @param intBufferSize 読み込みバッファの大きさ
	 * @param lngBytesTotal 全体のサイズ(不明なら0以下)
	 */
	public ViewerInputStreamWrapper(InputStream inputStream, int intBufferSize, long lngBytesTotal)
	{
		// The buffer sits beneath the counter, so the count is bytes handed to the caller, not
		// bytes pulled from the source.
		super(new BufferedInputStream(inputStream, intBufferSize));
		this.lngBytesTotal = lngBytesTotal;
	}
	
	public interface InputStreamProgressListener
	{
		/**
		 * @param progressValue 0.0～1.0 (全体のサイズが不明なら0)
		 */
		void onProgress(float progressValue, long bytesLoaded, long bytesTotal);
	}
	
	public void setProgressListener(InputStreamProgressListener listener)
	{
		mProgressListener = listener;
	}
	
	@Override
	public int read() throws IOException
	{
		int intByte = super.read();
		if(intByte != -1)
		{
			addBytesLoaded(1);
		}
		return intByte;
	}
	
	@Override
	public int read(byte[] buffer, int intOffset, int intLength) throws IOException
	{
		int intRead = super.read(buffer, intOffset, intLength);
		// A -1 at end of stream or a read of 0 bytes is dropped by the guard in addBytesLoaded and
		// counts nothing.
		addBytesLoaded(intRead);
		return intRead;
	}
	
	@Override
	public long skip(long lngLength) throws IOException
	{
		long lngSkipped = super.skip(lngLength);
		addBytesLoaded(lngSkipped);
		return lngSkipped;
	}
	
	// 巻き戻すと数えたバイト数が合わなくなるので、markは使わせない
	@Override
	public boolean markSupported()
	{
		return false;
	}
	
	private void addBytesLoaded(long lngBytes)
	{
		if(lngBytes <= 0)
		{
			return;
		}
		lngBytesLoaded += lngBytes;
		if(mProgressListener != null)
		{
			// The fraction is capped at 1.0 in case more bytes arrive than announced, so 150 of
			// 100 reports 1.0. A total of 0 or less always reports 0.
			float floProgress = lngBytesTotal > 0 ? Math.min(1.0f, lngBytesLoaded / (float)lngBytesTotal) : 0.0f;
			mProgressListener.onProgress(floProgress, lngBytesLoaded, lngBytesTotal);
		}
	}
}
