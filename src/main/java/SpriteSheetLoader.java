/*
 * Reads gzip-compressed map files from URLs into SheetReader objects, caches them by URL in
 * sources, and flattens one sheet at a time into the loader's own tables. load gets a sheet
 * through findOrLoad, inverts its three index lists into remap arrays and rewrites frame and map
 * tile numbers through the tile remap. It then builds three chained tables: colorIndex with 16
 * values per tile, blockLookup with 16 per palette entry, and tilePixels with 64 RGB pixels per
 * mask entry. sampleColor reads pixels back through frameIndices and colorIndex.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

// Loads and caches gzip-compressed map data and builds its tile tables.
class SpriteSheetLoader
{

	/**
	 * For each entry of tileIndices, finds the first cached sheet whose group range holds that
	 * source group and copies its 16 group values, each passed through the palette remap. Example:
	 * source group 10 in a sheet with groupStart 8 reads groupData[32..47] into colorIndex
	 * starting at tileIndex*16; a group that no sheet covers leaves its 16 entries zero.
	 */
	void buildColorTable(int[] paletteIndexRemap, int[] tileIndices)
	{
		int length = tileIndices.length;

		colorIndex = new int[length << 4];

		for (int tileIndex = 0; tileIndex < length; ++tileIndex)
		{
			int sourceGroup = tileIndices[tileIndex];

			for (int sheetIndex = 0; sheetIndex < sources.size(); ++sheetIndex)
			{
				SheetReader sheet = (SheetReader) sources.elementAt(sheetIndex);

				if ((sourceGroup < sheet.groupStart) || (sourceGroup >= sheet.groupStart + sheet.groupCount))
				{
					continue;
				}

				int offset = 0;
				do
				{
					int sourceValue = sheet.groupData[((sourceGroup - sheet.groupStart) << 4) + offset];
					colorIndex[(tileIndex << 4) + offset] = paletteIndexRemap[sourceValue];
				}
				while (++offset < 16);
				break;
			}
		}
	}

	/**
	 * Same scheme as buildColorTable one level down: 16 cell values per palette entry, mapped
	 * through the mask remap, from the first sheet whose cell range holds the index.
	 */
	void buildIndexTable(int[] maskIndexRemap, int[] paletteIndices)
	{
		int length = paletteIndices.length;

		blockLookup = new int[length << 4];

		for (int paletteIndex = 0; paletteIndex < length; ++paletteIndex)
		{
			int sourceCell = paletteIndices[paletteIndex];

			for (int sheetIndex = 0; sheetIndex < sources.size(); ++sheetIndex)
			{
				SheetReader sheet = (SheetReader) sources.elementAt(sheetIndex);

				if ((sourceCell < sheet.cellStart) || (sourceCell >= sheet.cellStart + sheet.cellCount))
				{
					continue;
				}

				int offset = 0;
				do
				{
					int sourceValue = sheet.cellData[((sourceCell - sheet.cellStart) << 4) + offset];
					blockLookup[(paletteIndex << 4) + offset] = maskIndexRemap[sourceValue];
				}
				while (++offset < 16);
				break;
			}
		}
	}


	/**
	 * Copies 64 pixels, one 8x8 block, per mask entry from the first sheet whose block range holds
	 * the source index; uncovered entries stay zero.
	 */
	void buildTileData(int[] maskIndices)
	{
		int length = maskIndices.length;

		tilePixels = new int[length << 6];

		for (int maskIndex = 0; maskIndex < length; ++maskIndex)
		{
			int sourceIndex = maskIndices[maskIndex];

			for (int sheetIndex = 0; sheetIndex < sources.size(); ++sheetIndex)
			{
				SheetReader sheet = (SheetReader) sources.elementAt(sheetIndex);

				if ((sourceIndex < sheet.blockStart) || (sourceIndex >= sheet.blockStart + sheet.blockCount))
				{
					continue;
				}

				int offset = 0;
				do
				{
					int sourceOffset = (sourceIndex - sheet.blockStart) << 6;
					tilePixels[(maskIndex << 6) + offset] = sheet.blockPixels[sourceOffset + offset];
				}
				while (++offset < 64);
				break;
			}
		}
	}

	void resetState()
	{
		// Never returns.
		for (int i = 0; i == 0; i = 0)
		{
		}
	}

	/**
	 * Parses one map file completely in its constructor; its fields keep the raw, unremapped
	 * tables for the loader to flatten.
	 */
	class SheetReader
	{

		/**
		 * Sections are read strictly in sequence with no lengths to skip by, so the order of reads
		 * here must match the file exactly.
		 */
		private void readMap(DataInputStream in)
				throws IOException
		{
			byte[] magic = new byte[4];
			in.readFully(magic);

			// The first four bytes must equal a fixed signature, otherwise the file is refused
			// before anything else is read.
			if ((magic[0] != 109) || (magic[1] != 38) || (magic[2] != 109) || (magic[3] != 46))
			{
				throw new IOException("Invalid map file");
			}

			// Read the source table sizes.
			tileSourceCount = in.readInt();
			paletteSourceCount = in.readInt();
			maskSourceCount = in.readInt();

			int shortCount = readCount(in);
			shortValues = new short[shortCount];
			for (int i = 0; i < shortCount; i++)
			{
				shortValues[i] = in.readShort();
			}

			// Read frame tables.
			int frameCount = readCount(in);
			frameWidths = new int[frameCount];
			frameHeights = new int[frameCount];
			frameDepths = new int[frameCount];
			frameTiles = new int[frameCount][];
			frameScales = new double[frameCount];

			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
			{
				frameScales[frameIndex] = in.readDouble();
				frameWidths[frameIndex] = readCount(in);
				frameHeights[frameIndex] = readCount(in);
				frameDepths[frameIndex] = readCount(in);
				byte encoding = in.readByte();

				// The product is formed in long so an oversized frame is refused instead of
				// wrapping; for example 70000*70000*1 exceeds Integer.MAX_VALUE and throws.
				int frameSize = checkedSize((long) frameWidths[frameIndex] * frameHeights[frameIndex] * frameDepths[frameIndex]);
				frameTiles[frameIndex] = new int[frameSize];

				// 'b' stores one unsigned byte per value, 's' one unsigned short and 'i' a signed
				// int; any other encoding byte reads nothing and leaves the array zero-filled.
				switch (encoding)
				{
					case 98: // 'b'
						for (int item = 0; item < frameHeights[frameIndex] * frameWidths[frameIndex] * frameDepths[frameIndex]; item++)
						{
							frameTiles[frameIndex][item] = in.readByte() & 255;
						}
						break;

					case 115: // 's'
						for (int item = 0; item < frameHeights[frameIndex] * frameWidths[frameIndex] * frameDepths[frameIndex]; item++)
						{
							frameTiles[frameIndex][item] = in.readShort() & 65535;
						}
						break;

					case 105: // 'i'
						for (int item = 0; item < frameHeights[frameIndex] * frameWidths[frameIndex] * frameDepths[frameIndex]; item++)
						{
							frameTiles[frameIndex][item] = in.readInt();
						}
						break;
				}
			}

			// Read the tile-index map.
			mapWidth = readCount(in);
			mapHeight = readCount(in);
			byte mapEncoding = in.readByte();
			int mapSize = checkedSize((long) mapWidth * mapHeight);
			mapData = new int[mapSize];

			switch (mapEncoding)
			{
				case 98: // 'b'
					for (int index = 0; index < mapSize; index++)
					{
						mapData[index] = in.readByte() & 255;
					}
					break;

				case 115: // 's'
					for (int index = 0; index < mapSize; index++)
					{
						mapData[index] = in.readShort() & 65535;
					}
					break;

				case 105: // 'i'
					for (int index = 0; index < mapSize; index++)
					{
						mapData[index] = in.readInt();
					}
					break;
			}

			// Read animation sequence descriptors.
			int animCount = readCount(in);
			System.out.println((new StringBuffer()).append("Number of map anims:").append(animCount).toString());

			anims = new AnimSequence[animCount];
			for (int sequenceIndex = 0; sequenceIndex < animCount; sequenceIndex++)
			{
				SpriteSheetLoader.AnimSequence sequence = new SpriteSheetLoader.AnimSequence();

				sequence.frameWidth = in.readShort();
				sequence.frameHeight = in.readShort();
				// Two shorts multiplied in int cannot overflow, since even 32768*32768 is only
				// about 1.07 billion.
				sequence.frameArea = sequence.frameWidth * sequence.frameHeight;
				sequence.framesPerSecond = in.readDouble();
				sequence.sequenceLength = in.readShort();

				// readShort is signed, so values of 32768 or more in the file arrive negative and
				// are refused here.
				if ((sequence.frameWidth < 0) || (sequence.frameHeight < 0) || (sequence.sequenceLength < 0))
				{
					throw new IOException("Invalid animation size");
				}

				int frameCellCount = checkedSize((long) sequence.frameArea * sequence.sequenceLength);

				short labelLength = in.readShort();
				if (labelLength < 0)
				{
					throw new IOException("Invalid label length: " + labelLength);
				}
				sequence.label = new byte[labelLength];
				for (int char_index = 0; char_index < labelLength; ++char_index)
				{
					sequence.label[char_index] = (byte) in.read();
				}

				sequence.frameCells = new int[frameCellCount];
				// Starts at -1; load does not copy this field into its own sequences.
				sequence.currentFrame = -1;
				for (int cellIndex = 0; cellIndex < sequence.frameArea * sequence.sequenceLength; cellIndex++)
				{
					sequence.frameCells[cellIndex] = in.readInt();
				}

				anims[sequenceIndex] = sequence;
			}

			tileIndices = readIndexArray(in);
			paletteIndices = readIndexArray(in);
			maskIndices = readIndexArray(in);

			groupStart = in.readInt();
			groupCount = in.readInt();

			// Unlike readCount, a negative group count is clamped to zero rather than refused, so
			// no group data is read.
			if (groupCount < 0)
			{
				groupCount = 0;
			}

			byte groupEncoding = in.readByte();
			groupData = new int[checkedSize((long) groupCount << 4)];

			switch (groupEncoding)
			{
				case 98: // 'b'
					for (int index = 0; index < groupCount << 4; index++)
					{
						groupData[index] = in.readByte() & 255;
					}
					break;

				case 115: // 's'
					for (int index = 0; index < groupCount << 4; index++)
					{
						groupData[index] = in.readShort() & 65535;
					}
					break;

				case 105: // 'i'
					for (int index = 0; index < groupCount << 4; index++)
					{
						groupData[index] = in.readInt();
					}
					break;
			}

			cellStart = in.readInt();
			cellCount = in.readInt();

			if (cellCount < 0)
			{
				cellCount = 0;
			}

			byte cellEncoding = in.readByte();
			cellData = new int[checkedSize((long) cellCount << 4)];

			switch (cellEncoding)
			{
				case 98: // 'b'
					for (int index = 0; index < cellCount << 4; index++)
					{
						cellData[index] = in.readByte() & 255;
					}
					break;

				case 115: // 's'
					for (int index = 0; index < cellCount << 4; index++)
					{
						cellData[index] = in.readShort() & 65535;
					}
					break;

				case 105: // 'i'
					for (int index = 0; index < cellCount << 4; index++)
					{
						cellData[index] = in.readInt();
					}
					break;
			}

			// A start of -1 is a marker: the real start and count follow, and the block pixels
			// come from an embedded image instead of raw bytes.
			blockStart = in.readInt();

			if (blockStart == -1)
			{
				// Block pixels come from an embedded image.
				blockStart = in.readInt();
				blockCount = in.readInt();

				if (blockCount < 0)
				{
					blockCount = 0;
				}

				blockPixels = new int[checkedSize((long) blockCount << 6)];
				int imageSize = readCount(in);

				byte[] imageBytes = new byte[imageSize];
				for (int index = 0; index < imageBytes.length; index++)
				{
					imageBytes[index] = (byte) in.read();
				}

				Image decodedImage = Toolkit.getDefaultToolkit().createImage(imageBytes, 0, imageBytes.length);
				// Grabs an 8-pixel-wide strip blockCount*8 rows tall with scan width 8, so each
				// 8x8 block lands as 64 consecutive ints. A failed grab is swallowed and leaves
				// the array as the grabber left it.
				PixelGrabber grabber = new PixelGrabber(decodedImage, 0, 0, 8, blockCount * 8, blockPixels, 0, 8);

				try
				{
					grabber.grabPixels();
				}
				catch (Exception _ex)
				{
				}

				for (int pixel_index = 0; pixel_index < blockCount * 8 * 8; pixel_index++)
				{
					// Masking with 16777215 drops the alpha byte and keeps the 24 RGB bits.
					blockPixels[pixel_index] &= 16777215;
				}

				// Replace the first two blocks with flat colours.
				for (int pixel_index = 0; pixel_index < 64; pixel_index++)
				{
					// Block 0 becomes all zero bits and block 1 gets all 24 RGB bits set.
					blockPixels[pixel_index] = 0;
				}

				for (int pixel_index = 64; pixel_index < 128; pixel_index++)
				{
					blockPixels[pixel_index] = 16777215;
				}

				// Returning here skips the raw-pixel path below, which would read a second block
				// count.
				return;
			}

			blockCount = in.readInt();

			if (blockCount < 0)
			{
				blockCount = 0;
			}

			blockPixels = new int[checkedSize((long) blockCount << 6)];

			for (int index = 0; index < blockCount << 6; index++)
			{
				// Raw pixels take three bytes each, blue first; bytes 0x10, 0x20, 0x30 pack to
				// 0x302010.
				int blue = in.readUnsignedByte();
				int green = in.readUnsignedByte();
				int red = in.readUnsignedByte();

				blockPixels[index] = blue | green << 8 | red << 16;
			}
		}

		URL sourceUrl;
		int tileSourceCount;
		int paletteSourceCount;
		int maskSourceCount;
		/**
		 * Counts of entries in blockPixels (64 ints each), cellData (16 each) and groupData (16
		 * each); each range begins at blockStart, cellStart or groupStart.
		 */
		int blockCount;
		int cellCount;
		int groupCount;
		int[] blockPixels;
		int[] cellData;
		int[] groupData;
		double[] frameScales;
		int[] frameWidths;
		int[] frameHeights;
		int[][] frameTiles;
		int[] frameDepths;
		int mapWidth;
		int mapHeight;
		int[] mapData;
		short[] shortValues;
		SpriteSheetLoader.AnimSequence[] anims;
		int[] tileIndices;
		int[] paletteIndices;
		int[] maskIndices;
		int groupStart;
		int cellStart;
		int blockStart;
		final SpriteSheetLoader owner;

		/**
		 * Reads a non-negative length, then an encoding byte, then that many values in the
		 * encoding's width.
		 */
		private int[] readIndexArray(DataInputStream in)
				throws IOException
		{
			int length = readCount(in);
			int[] values = new int[length];

			byte encoding = in.readByte();

			switch (encoding)
			{
				case 98: // 'b'
					for (int index = 0; index < length; index++)
					{
						values[index] = in.readByte() & 255;
					}
					break;

				case 115: // 's'
					for (int index = 0; index < length; index++)
					{
						values[index] = in.readShort() & 65535;
					}
					break;

				case 105: // 'i'
					for (int index = 0; index < length; index++)
					{
						values[index] = in.readInt();
					}
					break;
			}

			return values;
		}

		/**
		 * Every size read through here is refused when negative, so no array gets a negative
		 * length from it.
		 */
		private int readCount(DataInputStream in)
				throws IOException
		{
			int count = in.readInt();

			if (count < 0)
			{
				throw new IOException("Invalid count: " + count);
			}

			return count;
		}

		/**
		 * Accepts 0 through Integer.MAX_VALUE and narrows to int; anything else throws.
		 */
		private int checkedSize(long size)
				throws IOException
		{
			if ((size < 0) || (size > Integer.MAX_VALUE))
			{
				throw new IOException("Invalid size: " + size);
			}

			return (int) size;
		}

		/**
		 * Opens the URL with caching allowed, unzips it through a 32 KiB buffer, parses it with
		 * readMap, then reads one trailing text line and prints it. On an IOException the raw
		 * stream is closed and the exception rethrown.
		 */
		SheetReader(URL url)
				throws IOException
		{
			super();
			owner = SpriteSheetLoader.this;

			sourceUrl = url;
			InputStream rawStream = null;

			try
			{
				URLConnection connection = url.openConnection();
				connection.setUseCaches(true);
				rawStream = connection.getInputStream();
				GZIPInputStream gzipStream = new GZIPInputStream(rawStream);
				FilterInputStream bufferedStream = new BufferedInputStream(gzipStream, 32768);
				DataInputStream dataIn = new DataInputStream(bufferedStream);

				readMap(dataIn);

				String extraText = dataIn.readLine();
				System.out.println(extraText);

				dataIn.close();
				bufferedStream.close();
				gzipStream.close();
				rawStream.close();
			}
			catch (IOException e)
			{
				System.out.println(e);
				// A reader that failed is not handed out, so findOrLoad does not cache it.
				if (rawStream != null)
				{
					rawStream.close();
				}
				throw e;
			}
		}
	}

	/**
	 * load builds its own copies of these, sharing the label bytes with the sheet's sequence.
	 */
	class AnimSequence
	{
		int frameArea;
		int frameWidth;
		int frameHeight;
		int sequenceLength;
		int[] frameCells;
		double framesPerSecond;
		short currentFrame;
		byte[] label;
		final SpriteSheetLoader owner;

		AnimSequence()
		{
			super();
			owner = SpriteSheetLoader.this;
		}
	}

	int[] tilePixels;
	int cellCount;
	int[] blockLookup;
	int[] colorIndex;
	double[] frameScales;
	int[] frameWidths;
	int[] frameHeights;
	int[][] frameIndices;
	int[] frameDepths;
	int mapWidth;
	int mapHeight;
	int[] mapTiles;
	short[] shortValues;
	int animCount;
	SpriteSheetLoader.AnimSequence[] anims;
	SpriteBank spriteBank;
	/**
	 * Every SheetReader loaded so far, in load order; searched by URL in findOrLoad and by range
	 * in the three build methods.
	 */
	Vector sources = new Vector();
	int loadCount = 0;

	/**
	 * Inverts tileIndices: remap[source] gives that source's position in the list, and sources not
	 * listed get -1. Example: tileSourceCount 5 and tileIndices {3, 0} give {1, -1, -1, 0, -1}. If
	 * a source appears twice, its later position wins.
	 */
	int[] remapTiles(SpriteSheetLoader.SheetReader sheet)
	{
		int[] remap = new int[sheet.tileSourceCount];

		for (int index = 0; index < sheet.tileSourceCount; index++)
		{
			remap[index] = -1;
		}

		int writeIndex = 0;
		for (int sourceIndex = 0; sourceIndex < sheet.tileIndices.length; sourceIndex++)
		{
			remap[sheet.tileIndices[sourceIndex]] = writeIndex++;
		}

		return remap;
	}

	int[] remapPalettes(SpriteSheetLoader.SheetReader sheet)
	{
		int[] remap = new int[sheet.paletteSourceCount];

		for (int index = 0; index < sheet.paletteSourceCount; index++)
		{
			remap[index] = -1;
		}

		int writeIndex = 0;
		for (int sourceIndex = 0; sourceIndex < sheet.paletteIndices.length; sourceIndex++)
		{
			remap[sheet.paletteIndices[sourceIndex]] = writeIndex++;
		}

		return remap;
	}

	/**
	 * Order matters: the remaps are built before frames and map are rewritten, and buildIndexTable
	 * must run before cellCount is derived from blockLookup.
	 */
	void load(URL url)
			throws IOException
	{
		System.gc();

		SpriteSheetLoader.SheetReader sheet = findOrLoad(url);

		this.mapWidth = sheet.mapWidth;
		this.mapHeight = sheet.mapHeight;
		this.frameWidths = sheet.frameWidths;
		this.frameHeights = sheet.frameHeights;
		this.frameScales = sheet.frameScales;
		int[] tileRemap = remapTiles(sheet);
		int[] paletteRemap = remapPalettes(sheet);
		int[] maskRemap = remapMasks(sheet);

		this.frameIndices = new int[sheet.frameTiles.length][];
		for (int frameIndex = 0; frameIndex < sheet.frameTiles.length; frameIndex++)
		{
			int indexCount = sheet.frameTiles[frameIndex].length;
			frameIndices[frameIndex] = new int[indexCount];
			for (int index = 0; index < indexCount; index++)
			{
				// A tile number outside the remap throws an IOException; one the sheet did not
				// list becomes -1.
				frameIndices[frameIndex][index] = remapIndex(tileRemap, sheet.frameTiles[frameIndex][index]);
			}
		}

		int mapLength = sheet.mapData.length;

		this.mapTiles = new int[mapLength];
		for (int index = 0; index < mapLength; index++)
		{
			mapTiles[index] = remapIndex(tileRemap, sheet.mapData[index]);
		}

		buildColorTable(paletteRemap, sheet.tileIndices);
		buildIndexTable(maskRemap, sheet.paletteIndices);

		// blockLookup has 16 entries per palette entry, so this equals paletteIndices.length.
		cellCount = blockLookup.length >> 4;

		buildTileData(sheet.maskIndices);

		frameDepths = sheet.frameDepths;
		animCount = sheet.anims.length;
		anims = new AnimSequence[animCount];

		for (int animIndex = 0; animIndex < animCount; animIndex++)
		{
			SpriteSheetLoader.AnimSequence animation = new SpriteSheetLoader.AnimSequence();
			anims[animIndex] = animation;

			animation.frameWidth = sheet.anims[animIndex].frameWidth;
			animation.frameHeight = sheet.anims[animIndex].frameHeight;
			animation.frameArea = sheet.anims[animIndex].frameArea;
			animation.sequenceLength = sheet.anims[animIndex].sequenceLength;
			animation.framesPerSecond = sheet.anims[animIndex].framesPerSecond;
			animation.frameCells = new int[animation.frameArea * animation.sequenceLength];
			animation.label = sheet.anims[animIndex].label;

			for (int cellIndex = 0; cellIndex < animation.frameArea * animation.sequenceLength; cellIndex++)
			{
				int cellValue = sheet.anims[animIndex].frameCells[cellIndex];
				// Splitting into upper and lower 16 bits and joining them again yields cellValue
				// unchanged, so each cell is copied as read.
				animation.frameCells[cellIndex] = (cellValue >> 16 & 65535) << 16 | cellValue & 65535;
			}
		}

		spriteBank = new SpriteBank(this);

		shortValues = sheet.shortValues;

		System.gc();
	}

	private int remapIndex(int[] remap, int index)
			throws IOException
	{
		if ((index < 0) || (index >= remap.length))
		{
			throw new IOException("Tile index out of range: " + index);
		}

		return remap[index];
	}

	/**
	 * Coordinates are pixels, four per tile side, wrapped at the layer's width and height.
	 * Example: frameWidths 10 gives 40 pixels; x=45 wraps to 5, tile column 1, pixel column 1.
	 * Each tile holds frameDepths channels, each a tile number scaled by 16 into colorIndex;
	 * layers of depth 3 supply blue, other depths get blue 0. Any out-of-range read returns black.
	 */
	Rgb sampleColor(int layer, int x, int y)
	{
		if (y >= frameHeights[layer] << 2)
		{
			y %= frameHeights[layer] << 2;
		}

		if (x >= frameWidths[layer] << 2)
		{
			x %= frameWidths[layer] << 2;
		}

		int pixelIndex = (x & 3) + ((y & 3) << 2);
		int tileIndex = (y >> 2) * frameWidths[layer] + (x >> 2);
		int channelIndex = tileIndex * frameDepths[layer];

		int redIndex = frameIndices[layer][channelIndex] << 4;
		int greenIndex = frameIndices[layer][channelIndex + 1] << 4;

		if (frameDepths[layer] == 3)
		{
			int blueIndex = frameIndices[layer][channelIndex + 2] << 4;

			try
			{
				int red = colorIndex[redIndex + pixelIndex];
				int green = colorIndex[greenIndex + pixelIndex];
				int blue = colorIndex[blueIndex + pixelIndex];

				return new Rgb(red, green, blue);
			}
			catch (Exception _ex)
			{
				return new Rgb(0, 0, 0);
			}
		}

		try
		{
			int red = colorIndex[redIndex + pixelIndex];
			int green = colorIndex[greenIndex + pixelIndex];

			return new Rgb(red, green, 0);
		}
		catch (Exception _ex)
		{
			return new Rgb(0, 0, 0);
		}
	}

	/**
	 * Linear search by URL.equals; only a new URL is parsed, and only a reader built without an
	 * exception is added to sources.
	 */
	SpriteSheetLoader.SheetReader findOrLoad(URL url)
			throws IOException
	{
		SpriteSheetLoader.SheetReader loaded = null;

		for (int index = 0; index < sources.size(); index++)
		{
			SpriteSheetLoader.SheetReader reader = (SpriteSheetLoader.SheetReader) sources.elementAt(index);

			if (reader.sourceUrl.equals(url))
			{
				loaded = reader;
				break;
			}
		}

		if (loaded == null)
		{
			loaded = new SheetReader(url);
			sources.addElement(loaded);
		}

		return loaded;
	}

	/**
	 * Same inversion as remapTiles, over maskIndices and maskSourceCount.
	 */
	int[] remapMasks(SpriteSheetLoader.SheetReader sheet)
	{
		int[] masks = new int[sheet.maskSourceCount];

		for (int index = 0; index < sheet.maskSourceCount; index++)
		{
			masks[index] = -1;
		}

		int writeIndex = 0;
		for (int sourceIndex = 0; sourceIndex < sheet.maskIndices.length; sourceIndex++)
		{
			masks[sheet.maskIndices[sourceIndex]] = writeIndex++;
		}

		return masks;
	}

	/**
	 * Holds the three colorIndex values that one sampleColor call read.
	 */
	class Rgb
	{

		int red;
		int green;
		int blue;
		final SpriteSheetLoader owner;

		Rgb(int red, int green, int blue)
		{
			super();
			owner = SpriteSheetLoader.this;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}
	}

}
