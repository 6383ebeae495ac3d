/*
 * Keeps one bolt's angle, color, region and frame timer, which update() re-randomizes each time
 * the frame count passes a random delay. Static fields are shared by all bolts: the color spread,
 * the region count, a running bolt counter and two Element tables that shuffle() rearranges among
 * their ready entries.
 */
package com.bralenia.wallpapers.plasmaDisk;

import java.util.Random;

public class Bolt {
	
	static final Random rand = new Random();
	public float x, y;	
	public float angle;
	public float r,g,b;
	public int frameCount;
	public float delay;
	public int region;
	public static float shiftFactor;
	public static int firstReadyCount = 0;
	public static int secondReadyCount = 0;
	public static int numBolts = 8;
	public static int boltCount = 0;
	public static Element[] regions1 = new Element[8];
	public static Element[] regions2 = new Element[8];
	public int boltNumber = 0;
	public int flipped;
	
	
	public Bolt(float x, float y) {
		this.x = x;
		this.y = y;
		angle = rand.nextFloat() * 360;
		delay = (rand.nextFloat() * 6) + 1;
		region = rand.nextInt(numBolts);		
		// Each channel falls in [1 - shiftFactor, 1); with shiftFactor 0.3 that is 0.7 up to 1.0,
		// so a larger factor widens the range toward zero.
		r =  (rand.nextFloat() * shiftFactor) + (1 - shiftFactor);
		g =  (rand.nextFloat() * shiftFactor) + (1 - shiftFactor);
		b =  (rand.nextFloat() * shiftFactor) + (1 - shiftFactor);
		frameCount = 0;		
		boltNumber = boltCount;
		boltCount++;
	}
	
	public void update() {		
		// With delay 3.4 the bolt re-randomizes when frameCount reaches 4, then the count
		// restarts; flipped stays 0 until this first happens.
		if(frameCount > delay) {
			angle = rand.nextFloat() * 360;
			delay = (rand.nextFloat() * 5) + 1;
			region = rand.nextInt(numBolts);			
			r =  (rand.nextFloat() * shiftFactor) + (1 - shiftFactor);
			g =  (rand.nextFloat() * shiftFactor) + (1 - shiftFactor);
			b =  (rand.nextFloat() * shiftFactor) + (1 - shiftFactor);
			
			if(rand.nextInt(2) == 1)
				flipped = 1;
			
			else
				flipped = -1;
			
			frameCount = 0;
		}
		frameCount++;
	}
	
	public void setNumBolts(int numBolts) {
		Bolt.numBolts = numBolts;	
	}
	
	public static void shuffle() {		
		//only shuffle if there's more than 1 ready region
	    if(firstReadyCount > 1)
	    	regions1 = knuthShuffle(regions1);
	    
		if(secondReadyCount > 1)
			regions2 = knuthShuffle(regions2);
		
		// Both counters are reset on every call, so the ready counts must be rebuilt before the
		// next shuffle.
		firstReadyCount = 0;
		secondReadyCount = 0;
	}	
	private static Element[] knuthShuffle(Element[] array)  {	
		for (int i = 0; i < array.length-1; ++i)  {			
			if(array[i].ready) {
				int current = i;
				int swap;
				int swapIndex;
				// Each later ready value is swapped into the first ready slot, which rotates the
				// ready values: [a,b,c] becomes [b,a,c], then [c,a,b].
				for (int j = i+1; j < array.length; j++) {
					if (array[j].ready) {
						swapIndex = j;
						swap = array[swapIndex].value;
						array[swapIndex].value = array[current].value;
						array[current].value = swap;						
					}
				}
				// only the first ready region is swapped through the rest
				break;
			}		
		}
		return array;
	}
	
	public class Element {
	    public int value;
	    public boolean ready;
		Element(int value, boolean ready) {
		  this.value = value;
		  this.ready = ready;
		}
	}
	
	
}
