/*
 * Expands raw deflate data into a caller-sized out array: inflate reads each block header through
 * the shared bit reader, copies stored blocks, and for Huffman blocks builds canonical tables with
 * table that codes walks through decode. The read position p, the bit buffer and the write
 * position o carry over between blocks, so blocks are handled strictly in stream order.
 */
package zip;

// Giải nén dữ liệu deflate (RFC 1951): khối lưu, Huffman cố định và Huffman động
final class Inflater {
	private static final int[] LBASE=new int[29], LEXT=new int[29], DBASE=new int[30], DEXT=new int[30];
	private static final int[] FIXL, FIXD;
	private static final byte[] ORDER={16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	static{
		// For length index 8 (code 265) LEXT is 1 and LBASE is 3 plus eight single-value codes,
		// 11; index 28 is pinned to 258 with no extra bits.
		for(int i=0, b=3; i<29; i++){
			LEXT[i]=i<8||i==28?0:(i>>2)-1;
			LBASE[i]=i==28?258:b;
			b+=1<<LEXT[i];
		}
		for(int i=0, b=1; i<30; i++){
			DEXT[i]=i<4?0:(i>>1)-1;
			DBASE[i]=b;
			b+=1<<DEXT[i];
		}
		byte[] l=new byte[318];
		for(int i=0; i<318; i++)
		l[i]=(byte)(i<144?8:i<256?9:i<280?7:i<288?8:5);
		FIXL=table(l, 0, 288);
		FIXD=table(l, 288, 30);
	}

	private final byte[] in;
	private final byte[] out;
	private int p, o, bitbuf, bitcnt;

	Inflater(byte[] in, int off, byte[] out){
		this.in=in;
		this.p=off;
		this.out=out;
	}

	// Giải nén cả luồng vào out; lỗi dữ liệu gây ra ngoại lệ
	byte[] inflate(){
		int last;
		do{
			last=bits(1);
			int type=bits(2);
			if(type==0){ // khối lưu: bỏ các bit còn lại của byte
				// After any bits call fewer than 8 bits stay buffered, so clearing them leaves p
				// at the byte boundary where LEN starts; the 4 skipped bytes are LEN and its
				// complement.
				bitbuf=bitcnt=0;
				int n=(in[p]&255)|(in[p+1]&255)<<8;
				p+=4;
				System.arraycopy(in, p, out, o, n);
				p+=n;
				o+=n;
			}
			else if(type==1)
			codes(FIXL, FIXD);
			else if(type==2){
				int nl=bits(5)+257, nd=bits(5)+1, nc=bits(4)+4;
				byte[] c=new byte[19];
				for(int i=0; i<nc; i++)
				c[ORDER[i]]=(byte)bits(3);
				int[] ct=table(c, 0, 19);
				byte[] l=new byte[nl+nd];
				for(int i=0; i<nl+nd;){
					int s=decode(ct);
					if(s<16)
					l[i++]=(byte)s;
					else{
						// 16 repeats the previous length 3 to 6 times, 17 and 18 write 3 to 10 or
						// 11 to 138 zeros; literal and distance lengths share one run, so a repeat
						// may cross between them.
						int v=s==16?l[i-1]:0;
						int r=s==16?3+bits(2):s==17?3+bits(3):11+bits(7);
						while(r-->0)
						l[i++]=(byte)v;
					}
				}
				codes(table(l, 0, nl), table(l, nl, nd));
			}
			else
			throw new IllegalArgumentException("block");
		} while(last==0);
		if(o!=out.length)
		throw new IllegalArgumentException("size");
		return out;
	}

	private int bits(int n){
		while(bitcnt<n){
			bitbuf|=(in[p++]&255)<<bitcnt;
			bitcnt+=8;
		}
		int v=bitbuf&((1<<n)-1);
		bitbuf>>>=n;
		bitcnt-=n;
		return v;
	}

	// Bảng Huffman: h[1..15] số mã mỗi độ dài, từ h[16] các ký hiệu theo thứ tự mã
	private static int[] table(byte[] len, int off, int n){
		int[] h=new int[16+n];
		int[] next=new int[16];
		for(int i=0; i<n; i++)
		h[len[off+i]]++;
		for(int i=1; i<15; i++)
		next[i+1]=next[i]+h[i];
		for(int i=0; i<n; i++)
		if(len[off+i]!=0)
		h[16+next[len[off+i]]++]=i;
		return h;
	}

	private int decode(int[] h){
		int code=0, first=0, index=0;
		// code is built most significant bit first and first is the first code of the current
		// length, so code-first picks among that length's symbols after the index earlier lengths
		// use; with two 1-bit codes a 0 bit returns h[16].
		for(int len=1; len<16; len++){
			code|=bits(1);
			int count=h[len];
			if(code-first<count)
			return h[16+index+code-first];
			index+=count;
			first=(first+count)<<1;
			code<<=1;
		}
		throw new IllegalArgumentException("code");
	}

	private void codes(int[] lt, int[] dt){
		for(;;){
			int s=decode(lt);
			if(s<256)
			out[o++]=(byte)s;
			else if(s==256)
			return;
			else{
				s-=257;
				int n=LBASE[s]+bits(LEXT[s]);
				s=decode(dt);
				int d=DBASE[s]+bits(DEXT[s]);
				// Byte-by-byte copying lets a distance shorter than the length repeat fresh
				// output, e.g. d=1, n=4 writes the previous byte four times.
				for(; n>0; n--, o++)
				out[o]=out[o-d];
			}
		}
	}
}
