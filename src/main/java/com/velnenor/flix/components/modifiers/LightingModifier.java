/*
 * Puts a precomputed LightingColorFilter on the paint of each referenced Component when the
 * modifier is added, and on every descendant too when mRecursive is set. setMultiply must run
 * before onAddedTo, because onAddedTo indexes the array that setMultiply builds. Components not
 * yet prepared for drawing are skipped.
 */
package com.velnenor.flix.components.modifiers;

import android.graphics.LightingColorFilter;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;

/**
 * Modifier that applies LightingColorFilters to the paint of its Components.
 * */
public final class LightingModifier extends MultiComponentModifier{
	
	protected LightingColorFilter[] mLightingColorFilters;
	protected boolean mRecursive;
	protected final int mPrecision;
		
	public LightingModifier(){
		this((byte)0);
	}
	
	private LightingModifier(byte unique) {
		mPrecision = 1;
	}
	
	/** Applies the color filter to the component and all of its children */
	private void applyRecursive(Component component, int component_color_index){
		// Unprepared components get no filter, but their children are still visited.
		if(component.isPreparedForDrawing())
			component.getPaint().setColorFilter(mLightingColorFilters[component_color_index]);
		int i, size = component.getNbrChildren();
		for(i = 0;i < size;i++){
			applyRecursive(component.getChild(i), component_color_index);
		}
	}
	
	/**
	 * Precalculates the lighting color filters, one per precision step.
	 */
	public final LightingModifier setMultiply(){
		int color_index, r = 0, g = 0, b = 0;
		float perc;
		
		 /** Number of steps from the largest channel range */
		r = Math.abs(r);
		g = Math.abs(g);
		b = Math.abs(b);
		r = Math.max(r, g);
		r = Math.max(r, b);
		// All three channels start at 0, so with mPrecision 1 the step count is 0 and the array
		// gets one entry.
		r /= mPrecision;
		color_index = Math.max(r, Math.abs(0));
		color_index = Math.max(color_index, Math.abs(0));
		
		mLightingColorFilters = new LightingColorFilter[color_index + 1];
    	for(color_index = 0;color_index <= mLightingColorFilters.length - 1;color_index++){
    		// perc runs from 0 to 1 across the entries; a single entry uses 0, which also avoids
    		// dividing by zero.
    		perc = (mLightingColorFilters.length > 1) ? (float)color_index / (float)(mLightingColorFilters.length - 1) : 0;
    		/** Multiply color. */
    		int n_r = linear(perc) << 16, n_g = linear(perc) << 8, n_b = linear(perc);
    		int mul = n_r | n_g | n_b;
    		/** Add color. */
    		n_r = linear(perc) << 16;
    		n_g = linear(perc) << 8;
    		n_b = linear(perc);
    		int add = n_r | n_g | n_b;
    		// White multiply with zero add leaves colors unchanged, so a null entry is stored
    		// instead and clears the paint's filter.
    		if(mul == 0xFFFFFF && add == 0){
    			mLightingColorFilters[color_index] = null;
    			continue;
    		}
    		mLightingColorFilters[color_index] = new LightingColorFilter(mul, add);
    	}
		return this;
	}
	
	private static int linear(float x) {
		// Every input maps to 0, so each channel of mul and add is 0.
		return Math.round(x * 0f + 0f);
	}
	
	@Override
	protected final void onAddedTo() {
		int i, size;
		// Needs setMultiply first; a null array throws here.
		int component_color_index = Math.round(linear((float)(mLightingColorFilters.length - 1)));
		// Clamps the index into the array, so one entry always yields 0.
		component_color_index = (component_color_index < 0) ? 0 : (component_color_index > mLightingColorFilters.length - 1) ? mLightingColorFilters.length - 1 : component_color_index;
		size = mComponentRefs.size();
		for(i = 0;i < size;i++){
			WeakReference<Component> wr = mComponentRefs.get(i);
			Component component = wr != null ? wr.get() : null;
			if(component != null){
				if(mRecursive){
					applyRecursive(component, component_color_index);
				}else{
					if(component.isPreparedForDrawing()){
						component.getPaint().setColorFilter(mLightingColorFilters[component_color_index]);
					}
				}
			}
		}
	}
}
