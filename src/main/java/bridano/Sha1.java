/*
 * Computes SHA-1 over a string's bytes in the platform default charset. The five 32-bit state
 * words are written into digest, which needs at least five slots.
 */
package bridano;

public final class Sha1 {
	private static int rotateLeft(int value, int shift) {
		return ((value<<shift)|(value>>>(32-shift)));
	}

	public static void sha1Digest(String text,int[] digest) {
		byte[] data=text.getBytes();
		// Rounds up to whole 16-word blocks that leave room for the 0x80 marker and the bit
		// length. For example, 3 bytes give 16 words and 56 bytes give 32.
		int[] x=new int[((data.length+8)>>6)+1<<4];
		int i;
		for(i=0;i<data.length;i++) x[i>>2]|=(data[i]&0xFF)<<(24-i%4*8);
		x[i>>2]|=128<<(24-i%4*8);
		x[x.length-1]=data.length*8;
		int a=1732584193;
		int b=-271733879;
		int c=-1732584194;
		int d=271733878;
		int e=-1009589776;
		int j;
		int[] w=new int[80];
		for(i=0;i<x.length;i+=16) {
			int olda=a;
			int oldb=b;
			int oldc=c;
			int oldd=d;
			int olde=e;
			int temp;
			for(j=0;j<80;j++) {
				w[j]=j<16?x[i+j]:rotateLeft(w[j-3]^w[j-8]^w[j-14]^w[j-16],1);
				temp=rotateLeft(a,5)+e+w[j];
				if(j<20) temp+=1518500249+(b&c|~b&d);
				else if(j<40) temp+=1859775393+(b^c^d);
				else if(j<60) temp+=-1894007588+(b&c|b&d|c&d);
				else temp+=-899497514+(b^c^d);
				e=d;
				d=c;
				c=rotateLeft(b,30);
				b=a;
				a=temp;
			}
			a+=olda;
			b+=oldb;
			c+=oldc;
			d+=oldd;
			e+=olde;
		}
		digest[0]=a;
		digest[1]=b;
		digest[2]=c;
		digest[3]=d;
		digest[4]=e;
	}
}
