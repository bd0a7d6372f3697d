package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// Class providing RLE compressed layer creation in the Adobe Photoshop PSD format.
// This class does not use any of the Shape Collage classes.
public final class PsdWriter
{
	private String path;
	private int width;
	private int height;
	private int layerCount;
	private RandomAccessFile file;
	private byte[] buffer;
	/**
	 * Running byte count of the layer section, starting with its own 4-byte length field. It grows
	 * as records and channel data are written and is patched into the file by finish().
	 */
	private int dataLength;
	/**
	 * File position of each layer record. After a layer's channel data is written, the code seeks
	 * back here to fill in its rectangle and channel lengths.
	 */
	private int[] layerOffsets;
	/**
	 * Index of the next record to fill. More addLayer calls than layerCount records would run past
	 * layerOffsets.
	 */
	private int layersWritten;
	
	// Prepares a PSD file for writing.
	// The file data will be overwritten if a file with the same name already exists.
	public PsdWriter(String path, int width, int height, int layerCount) throws IOException
	{
		this.path = path;
		this.width = width;
		this.height = height;
		this.layerCount = layerCount;
		writeHeader();
	}
	
	// Prepares a PSD file for writing.
	// The file data will be overwritten if a file with the same name already exists.
	// The specified color is written as an extra, full-size first layer.
	public PsdWriter(String path, int width, int height, int layers, Color color) throws IOException
	{
		// The colour layer takes one record of its own, so one extra record is reserved and this
		// layer fills record 0.
		this(path, width, height, layers+1);
		
		byte[] channels = {
			(byte)color.getAlpha(),
			(byte)color.getRed(),
			(byte)color.getGreen(),
			(byte)color.getBlue(),
		};
		int[] channelLengths = new int[4];
		for (int i = 0; i < 4; i += 1)
		{
			channelLengths[i] = encodeConstantRows(channels[i], this.width, this.height, this.buffer);
			writeNumber(1, 2);  // RLE compression type.
			file.write(buffer, 0, channelLengths[i]);
			// A record's channel length counts the 2-byte compression type, plus one pad byte when
			// the packed data is odd, so every channel stays at an even length.
			channelLengths[i] += 2;  // Add the length of the compression type.
			if (channelLengths[i] % 2 != 0)
			{
				writeNumber(0, 1);
				channelLengths[i] += 1;
			}
			dataLength += channelLengths[i];
		}
		
		// Save the current file pointer.
		long filePointer = file.getFilePointer();
		
		// Write the layer rectangle.
		file.seek(layerOffsets[layersWritten]);
		writeNumber(0, 4);  // Top.
		writeNumber(0, 4);  // Left.
		writeNumber(0 + this.height, 4);  // Bottom.
		writeNumber(0 + this.width, 4);  // Right.
		
		// Write the channel lengths.
		file.seek(file.getFilePointer() + 4);  // Skip to the channel lengths.
		writeNumber(channelLengths[0], 4);
		// Skips the 2-byte ID of the next channel.
		file.seek(file.getFilePointer() + 2);
		writeNumber(channelLengths[1], 4);
		file.seek(file.getFilePointer() + 2);
		writeNumber(channelLengths[2], 4);
		file.seek(file.getFilePointer() + 2);
		writeNumber(channelLengths[3], 4);
		
		// The next layer's channel data must follow directly after this one's.
		file.seek(filePointer);  // Restore the file pointer.
		layersWritten += 1;
	}
	
	/**
	 * Writes everything up to the first channel data. The layer records hold zero rectangles and
	 * zero lengths until each layer fills its own.
	 */
	private void writeHeader() throws IOException
	{
		File initFile = new File(path);
		if (initFile.exists())
			initFile.delete();
		
		// Open the file.
		file = new RandomAccessFile(path, "rw");
		
		// Allocate a buffer big enough for a full-size constant channel.
		buffer = new byte[2*height + 2*(int)Math.ceil((double)width/128)*height];
		
		// Length of the layer section: 6 bytes for the layer info length and layer count, and 66 bytes for each layer record without its name.
		dataLength = 6 + layerCount*66;
		
		// For each layer, save the offset to its layer record.
		layerOffsets = new int[layerCount];
		layersWritten = 0;
		
		// Header.
		writeString("8BPS");
		writeNumber(1, 2);  // Version 1.
		writeNumber(0, 6);  // Zeroes.
		writeNumber(3, 2);  // 3 channels.
		writeNumber(height, 4);
		writeNumber(width, 4);
		writeNumber(8, 2);  // 8 bits per channel.
		writeNumber(3, 2);  // RGB.
		
		// Color Mode Data and Image Resources sections.
		writeNumber(0, 4);
		writeNumber(42, 4);  // Image resources section length.
		writeString("8BIM");
		writeNumber(1005, 2);  // Resource ID.
		writeNumber(0, 2);  // No name.
		writeNumber(16, 4);  // Next 16 bytes of relevant data.
		writeNumber(4718592, 4);  // 72 in 16.16 fixed point.
		writeNumber(1, 2);
		writeNumber(1, 2);
		writeNumber(4718592, 4);  // 72 in 16.16 fixed point.
		writeNumber(1, 2);
		writeNumber(1, 2);
		writeString("8BIM");
		writeNumber(1024, 2);  // Resource ID.
		writeNumber(0, 2);  // No name.
		writeNumber(2, 4);  // Next 2 bytes of relevant data.
		writeNumber(1, 2);
		
		// Layer section.
		writeNumber(dataLength, 4);  // The first dataLength is for this value.
		writeNumber(dataLength-4, 4);  // All the layer data.
		writeNumber(layerCount, 2);  // Layer count.
		// 86 = 26-byte header + 4 colour mode length + 4 + 42 resources + 4 + 4 section lengths +
		// 2 layer count.
		layerOffsets[0] = 86;  // Position of the first layer record.
		
		for (int i = 0; i < layerCount; i += 1)
		{
			String layerName = ("Layer " + (i+1));
			// For example, "Layer 1" plus its length byte is 8 bytes, so padding is 0; "Layer 10"
			// gives 9 bytes, so padding is 3.
			int mod = (layerName.length()+1) % 4;
			int padding = mod > 0 ? 4-mod : 0;
			int layerLength = 1 + layerName.length() + padding;  // Name and padding.
			
			// Advance the layer offset if there is another layer to write information for.
			if (i < layerCount-1)
				layerOffsets[i+1] = layerOffsets[i] + 66 + layerLength;
			
			dataLength += layerLength;
			
			// Write the layer record.
			writeNumber(0, 4);  // Top.
			writeNumber(0, 4);  // Left.
			writeNumber(0, 4);  // Bottom.
			writeNumber(0, 4);  // Right.
			writeNumber(4, 2);  // 4 channels.
			writeNumber(0xFFFF, 2);  // Transparency channel ID (-1).
			writeNumber(0, 4);  // Transparency channel data length.
			writeNumber(0, 2);  // Channel ID 0 (red).
			writeNumber(0, 4);  // Red channel data length.
			writeNumber(1, 2);  // Channel ID 1 (green).
			writeNumber(0, 4);  // Green channel data length.
			writeNumber(2, 2);  // Channel ID 2 (blue).
			writeNumber(0, 4);  // Blue channel data length.
			writeString("8BIM");  // Blend mode signature.
			writeString("norm");  // Blend mode key (norm for normal).
			writeNumber(255, 1);  // 100% Opacity.
			writeNumber(0, 1);  // Clipping.
			writeNumber(0, 1);  // Flags.
			writeNumber(0, 1);  // Filler.
			// 9 = mask length (4) + blending ranges length (4) + name length byte (1).
			writeNumber(9+layerName.length()+padding, 4);  // Size of following layer data (extra data).
			writeNumber(0, 4);  // Layer mask data length (0 for none).
			writeNumber(0, 4);  // Layer blending ranges data length (0 for default blending).
			writeNumber(layerName.length(), 1);  // Layer name length.
			writeString(layerName);
			
			// Add zero padding bytes so that total layer name length (including the length byte) is a multiple of 4.
			writeNumber(0, padding);
		}
	}
	
	public final void addLayer(BufferedImage image, int x, int y) throws IOException
	{
		// encodeRows and the cast to DataBufferInt need one int per pixel in ARGB order.
		if (image.getType() != BufferedImage.TYPE_INT_ARGB)
		{
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = convertedImage.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = convertedImage;
		}
		
		// Each row needs 2 bytes for its length, plus room for the worst-case RLE compression.
		int bufferLength = image.getWidth() * image.getHeight() + 2*image.getHeight() + (int)Math.ceil((double)image.getWidth()/128)*image.getHeight();
		if (bufferLength > buffer.length)
			buffer = new byte[bufferLength];
		
		int[] pixelData = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		
		// Write the RLE compressed channel data.
		int[] channelLengths = new int[4];
		for (int i = 0; i < 4; i += 1)
		{
			// 3-i gives shifts 24, 16, 8, 0 (alpha, red, green, blue), matching the channel order
			// of the layer record.
			channelLengths[i] = encodeRows(pixelData, 3-i, image.getWidth(), buffer);
			writeNumber(1, 2);  // RLE compression type.
			file.write(buffer, 0, channelLengths[i]);
			channelLengths[i] += 2;  // Add the length of the compression type.
			if (channelLengths[i] % 2 != 0)
			{
				writeNumber(0, 1);
				channelLengths[i] += 1;
			}
			dataLength += channelLengths[i];
		}
		
		// Save the current file pointer.
		long filePointer = file.getFilePointer();
		
		// Write the layer rectangle.
		file.seek(layerOffsets[layersWritten]);
		writeNumber(y, 4);  // Top.
		writeNumber(x, 4);  // Left.
		writeNumber(y + image.getHeight(), 4);  // Bottom.
		writeNumber(x + image.getWidth(), 4);  // Right.
		
		// Write the channel lengths.
		file.seek(file.getFilePointer() + 4);  // Skip to the channel lengths.
		writeNumber(channelLengths[0], 4);
		file.seek(file.getFilePointer() + 2);
		writeNumber(channelLengths[1], 4);
		file.seek(file.getFilePointer() + 2);
		writeNumber(channelLengths[2], 4);
		file.seek(file.getFilePointer() + 2);
		writeNumber(channelLengths[3], 4);

		file.seek(filePointer);  // Restore the file pointer.
		layersWritten += 1;
	}
	
	/**
	 * Call once, after every layer. It writes the merged image, patches the two section lengths
	 * and closes the file.
	 */
	public final void finish() throws IOException
	{
		// Write the RLE compressed merged channel data.
		int length = encodeConstantRows((byte)0xFF, width, height, buffer);
		// The merged image has one compression type for all three channels, and every row-length
		// table comes before any row data.
		writeNumber(1, 2);  // RLE compression type.
		file.write(buffer, 0, height*2);  // Red.
		file.write(buffer, 0, height*2);  // Green.
		file.write(buffer, 0, height*2);  // Blue.
		file.write(buffer, height*2, length - height*2);  // Red.
		file.write(buffer, height*2, length - height*2);  // Green.
		file.write(buffer, height*2, length - height*2);  // Blue.
		
		// Update the data lengths that were incomplete while the channels were being written.
		file.seek(4+2+6+2+4+4+2+2 + 4 + 4 + 42);
		writeNumber(dataLength, 4);
		writeNumber(dataLength-4, 4);
		file.close();
	}
	
	/**
	 * Writes the low `length` bytes of num, big-endian; higher bits are dropped. For example,
	 * 0xFFFF with length 2 gives FF FF, and length 0 writes nothing.
	 */
	private void writeNumber(long num, int length) throws IOException
	{
		for (int i = 0; i < length; i += 1)
		{
			int shift = 8*(length-i-1);
			file.write((byte)((((long)0xFF << shift) & num) >> shift));
		}
	}
	
	/**
	 * Only the low 8 bits of each char are written, so only characters up to 0xFF come out as
	 * written.
	 */
	private void writeString(String str) throws IOException
	{
		for (int i = 0; i < str.length(); i += 1)
			file.write(str.charAt(i));
	}
	
	/**
	 * PackBits-encodes one byte of each pixel (channel 0 is the least significant) into a table of
	 * 16-bit big-endian row lengths followed by the packed rows. It returns the total byte count,
	 * and rows are data.length / width.
	 */
	private static int encodeRows(int[] data, int channel, int width, byte[] buffer)
	{
		int rowCount = data.length / width;
		int bufIndex = 0;
		// The first rowCount*2 bytes are reserved for the row length table.
		int index = rowCount*2;
		int shift = channel*8;
		int mask = 0xFF << shift;
		
		for (int y = 0; y < rowCount; y += 1)
		{
			int base = y*width;
			bufIndex = 0;
			
			for (int x = 0; x < width; x += 1)
			{
				// Two equal values are already enough to start a repeat packet.
				boolean repeat = (x < width-1 && ((data[base+x] & mask) == (data[base+x+1] & mask)));
				
				if (repeat)
				{
					int repeatCount = 2;
					
					// Count how many repeated data values there are.
					x += 1;
					// A packet covers at most 128 values.
					while (x < width-1 && repeatCount < 128 && ((data[base+x] & mask) == (data[base+x+1] & mask)))
					{
						x += 1;
						repeatCount += 1;
					}
					
					// The header byte is 1-count, so 2 values give -1 and 128 give -127.
					buffer[index+bufIndex] = (byte)(1-repeatCount);
					buffer[index+bufIndex+1] = (byte)((data[base+x] & mask) >> shift);
					bufIndex += 2;
				}
				else
				{
					int noRepeatCount = 1;
					
					// Count how many non-repeated data values there are.
					while (x < width-3 && noRepeatCount < 128 && ((data[base+x+1] & mask) != (data[base+x+2] & mask) || (data[base+x+2] & mask) != (data[base+x+3] & mask)))
					{
						x += 1;
						noRepeatCount += 1;
					}
					
					// Near the end of the row, take the last values into this run without exceeding the maximum run length.
					if (x == width-3)
					{
						int extra = Math.min(2, 128-noRepeatCount);
						x += extra;
						noRepeatCount += extra;
					}
					
					// The header byte is count-1, so 5 literal bytes give 4.
					buffer[index+bufIndex] = (byte)(noRepeatCount-1);
					
					for (int i = 0; i < noRepeatCount; i += 1)
						buffer[index+bufIndex+1+i] = (byte)((data[base+x-noRepeatCount+1+i] & mask) >> shift);  // Subtract the count because x was increased while the non-repeated data was counted.
					bufIndex += noRepeatCount + 1;
				}
			}
			
			// Write the RLE row length to the header.
			buffer[y*2] = (byte)(bufIndex >> 8);
			buffer[y*2+1] = (byte)(bufIndex);
			index += bufIndex;
		}
		
		return index;
	}
	
	/**
	 * Every value is the same, so each row is repeat packets of up to 128 values plus a 1-value
	 * literal packet when one value is left over. It encodes `height` rows of `width` values; 300
	 * values give packets of 128, 128 and 44 (6 bytes).
	 */
	private static int encodeConstantRows(byte value, int width, int height, byte[] buffer)
	{
		int rowCount = height;
		int bufIndex = 0;
		int index = rowCount*2;
		
		for (int y = 0; y < rowCount; y += 1)
		{
			bufIndex = 0;
			
			for (int x = 0; x < width; x += 1)
			{
				boolean repeat = (x < width-1);
				
				if (repeat)
				{
					int repeatCount = 2;
					
					// Count how many repeated data values there are.
					x += 1;
					while (x < width-1 && repeatCount < 128)
					{
						x += 1;
						repeatCount += 1;
					}
					
					buffer[index+bufIndex] = (byte)(1-repeatCount);
					buffer[index+bufIndex+1] = value;
					bufIndex += 2;
				}
				else
				{
					int noRepeatCount = 1;
					
					if (x == width-2)
					{
						x += 1;
						noRepeatCount += 1;
					}
					
					buffer[index+bufIndex] = (byte)(noRepeatCount-1);
					
					for (int i = 0; i < noRepeatCount; i += 1)
						buffer[index+bufIndex+1+i] = value;
					bufIndex += noRepeatCount + 1;
				}
			}
			
			// Write the RLE row length to the header.
			buffer[y*2] = (byte)(bufIndex >> 8);
			buffer[y*2+1] = (byte)(bufIndex);
			index += bufIndex;
		}
		
		return index;
	}
}
