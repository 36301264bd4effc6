package com.velnenor.flix.components.accessibility;

import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks focusable Components weakly and moves keyboard focus between them, either to explicit
 * neighbours or to the nearest Component inside a cone in the requested direction. Event numbers
 * are 1 focus lost, 2 focus received, 4 selected and 8 activated.
 */
public class KeyboardFocusManager {

	protected float mAnglePenalty;
	protected float mAllowedAngle;
	protected int mVertAlign;
	protected int mHorizAlign;
	protected boolean mAllowInvisible;
	protected WeakReference<Component> mFirst;
	protected WeakReference<Component> mFocused;
	protected WeakReference<Component> mLastFocused;
	protected WeakReference<Component> mSelected;
	protected ArrayList<FocusHandler> mFocusListeners;
	/**
	 * Weak keys let registered Components be garbage collected. Values may be null, and getNext
	 * then falls back to the geometric search.
	 */
	protected WeakHashMap<Component,FocusProperties> mFocusables = new WeakHashMap<Component,FocusProperties>();;
	protected WeakHashMap<Component,ComponentListeners.HierarchyChangeListener> mAutoAddChangeListeners = new WeakHashMap<Component, ComponentListeners.HierarchyChangeListener>();
	protected FocusHandler mDefaultFocusEventHandler;
	
	/** If false, a non-null Component will <b>not</b> be focused if nothing is currently focused on this manager */
    public boolean mFocusAllowed = true;
    
	public KeyboardFocusManager() {
		super();
		mAllowedAngle = 120f;
		// The penalty is stored after the mapping in setAnglePenalty, so 0.5 becomes 1 / (1 -
		// 0.25) - 1, about 0.333.
		setAnglePenalty(.5f);
		
		/**
        * Create a default handler for focus events.
        */
        mDefaultFocusEventHandler = new FocusHandler()
        {
           @Override
           public final void onKeyboardFocusEvent(int type, Component component, int direction) {
              handleEventDefault(type, component);
           }
        };
    }

	/**
     * Explicit neighbours of a Component in each direction. When set, they are
     * preferred over searching for the closest Component.
     */
    static final class FocusProperties {
        WeakReference<Component> mNextUp;
        WeakReference<Component> mNextDown;
        WeakReference<Component> mNextLeft;
        WeakReference<Component> mNextRight;
    }

    public interface FocusDelegate {

        boolean onDelegateKeyboardFocus(KeyboardFocusManager focusManager, int direction);
    }

    /**
     * Interface for components that support keyboard focus. The interface consists only
     * of callback methods that your implementing class fill in.
     */
    public interface Focusable {

    	/**
    	 * Manager reports back to this Component to have it handle the event.
    	 * @param manager The KeyboardFocusManager reporting the event
    	 * @param eventType The event number: 1 focus lost, 2 focus received, 4 selected, 8 activated
    	 * @param component The Component the event is about
    	 * @param direction The direction in which focus is moving, as defined by the four
    	 * direction constants in View: FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT, or 0.
    	 * @return true if you want to suppress the default handling of the event
    	 */
        boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int eventType, Component component, int direction);
    }


	public interface FocusHandler
	{
	   void onKeyboardFocusEvent(int eventType, Component component, int direction);
	}
    
	private void notifyEventListeners(int eventType, Component component, int direction){
		int size;
		// A Focusable Component gets the event first, and returning true skips only the default
		// handling. Registered listeners are notified either way.
		if(!(component instanceof Focusable) || !((Focusable)component).onKeyboardFocusEvent(this, eventType, component, direction))
		  handleEvent(eventType, component, direction);
		size = mFocusListeners != null ? mFocusListeners.size() : 0;
		for(int i = 0;i < size;i++){
			mFocusListeners.get(i).onKeyboardFocusEvent(eventType, component, direction);
		}
	}
    

	/**
	 * Recursively finds the first Focusable Component in the given Component's hierarchy.
	 **/
	public final Component findFirstFocusable(Component component) {
		// Depth first, with the Component itself before its children. The result need not be
		// registered in mFocusables or visible.
		if(component instanceof Focusable)
			return component;
		
		int size = component.getNbrChildren();
		for(int i = 0;i < size;i++){
			Component foc = findFirstFocusable(component.getChild(i));
			if(foc != null)
				return foc;
		}
		return null;
	}

	/**
	 * Override this method if you wish to change how the distance between two Components is to be calculated.
	 * This manager returns the distance unaltered.
	 **/
	protected float onChangeDistance(int direction, Component from, Component to, float distance){
		return distance;
	}

	/**
	 * Finds the closest Component among the focusables given the preference (as defined by direction).
	 **/
	private Component findClosest(int direction, float allowedAngle, float focX, float focY, Component excludeComp) {
		// allowedAngle is the whole cone, so each side of the axis gets half. For 120 degrees that
		// is 60, and tan(60) is about 1.732. The clamp stays below 90 because tan(90) is infinite.
		allowedAngle *= .5f;
		allowedAngle = (allowedAngle >= 90f) ? 89.99999f : (allowedAngle < 0f) ? 0f : allowedAngle;
		float maxAngle = (float)Math.tan(Math.toRadians(allowedAngle));
		
		Component closest = null;
		float closestDistance = Float.POSITIVE_INFINITY, px, py, dist;
		double closestScore = 0;
		float xAngle, yAngle;
		
		/** Due to floating point imprecision, simple equality checks is not to be relied on, however, we don't wish
		 * to make these checks pointless either. */
		float eps = (excludeComp != null) ? 0.5f : 0;
		
		for(Map.Entry<Component, FocusProperties> entry : mFocusables.entrySet()){
			Component comp = entry.getKey();
			if(comp == null || comp == excludeComp || (!mAllowInvisible && !comp.isVisible()))
				continue;
			px = comp.getWorldX() - focX;
			py = comp.getWorldY() - focY;
			dist = (float)Math.sqrt(px * px + py * py);
			xAngle = Math.abs(px);
			yAngle = Math.abs(py);

			// Direction 0 ignores the cone and the penalty. On equal distance the first Component
			// met wins.
			if(direction == 0){
				/** Base selection on distance only */
				dist = onChangeDistance(direction, excludeComp, comp, dist);
				if (dist < closestDistance) {
					closestDistance = dist;
					closest = comp;
				}
				
				continue;
			}
			
			switch(direction){
			case View.FOCUS_RIGHT:
				// With no excluded Component eps is 0, so a Component level with the origin still
				// counts as ahead. Otherwise anything within half a unit along the axis counts as
				// behind.
				if(px < eps){
					//Focusable is behind focused.
					continue;
				}
				break;
			case View.FOCUS_LEFT:
				if(px > -eps){
					//Focusable is behind focused.
					continue;
				}
				break;
			case View.FOCUS_UP:
				if(py > -eps){
					//Focusable is behind focused.
					continue;
				}
				break;
			case View.FOCUS_DOWN:
				if(py < eps){
					//Focusable is behind focused.
					continue;
				}
				break;
			default:
				//Unknown direction, nothing qualifies.
				continue;
		    }
			if((direction == View.FOCUS_RIGHT || direction == View.FOCUS_LEFT)){
				// A candidate passes when the cross-axis offset is below the on-axis offset times
				// tan(half angle). This needs xAngle > 0, so the division below cannot be by zero.
				if(xAngle * maxAngle > yAngle){
					//Focusable is within allowed angle.
					float scale = yAngle / xAngle;
					// The distance grows by penalty * ratio^4. With a penalty of 0.333 and a ratio
					// of 0.5, that is 1 + 0.0625 * 0.333, about 2%.
					dist *= scale * scale * scale * scale * mAnglePenalty + 1.0f;
				}
				else continue;
			}
			else{
				if(yAngle * maxAngle > xAngle){
					//Focusable is within allowed angle.
					float scale = xAngle / yAngle;
					dist *= scale * scale * scale * scale * mAnglePenalty + 1.0f;
				}
				else continue;
			}
			dist = onChangeDistance(direction, excludeComp, comp, dist);
			// Distances within one unit of the best count as a tie. The lower alignment score
			// wins, and the 65536 factor lets vertical position outweigh horizontal. With both
			// alignments at 0, a tie never replaces the current pick.
			boolean better = dist < closestDistance - 1.0f;
			if(!better && dist < closestDistance + 1.0f){
				better = mVertAlign * py * 65536f + mHorizAlign * px < closestScore;
			}
			if(better){
				closestScore = mVertAlign * py * 65536f + mHorizAlign * px;
				closestDistance = dist;
				closest = comp;
			}
		}
		return closest;
	}
	
	public final void handleEvent(int eventType, Component component, int direction){
		if(mDefaultFocusEventHandler != null){
			mDefaultFocusEventHandler.onKeyboardFocusEvent(eventType, component, direction);
		}else handleEventDefault(eventType, component);
	}

	/**
	 * Activated uses the same colour as focus received. Unknown event numbers are ignored.
	 */
	public static void handleEventDefault(int eventType, Component component){
		switch(eventType){
		case 2: // focus received
		case 8: // activated
			component.setBackgroundColor(0x7F003FFF);
			return;
		case 1: // focus lost
			component.setBackgroundColor(0);
			return;
		case 4: // selected
			component.setBackgroundColor(0xAF00AFFF);
			return;
		}
	}
	/**
	 * This method sets the penalty to be inflicted on nodes that give angles greater than zero in relation to allowed angle.
	 * The bigger the penalty, the more the focus will stick with the same plane when traversing the focus with e.g.
	 * arrow keys.
	 * @param anglePenalty	The angle penalty to use, clamped to [0, 1).
	 */
    public final void setAnglePenalty(float anglePenalty){
        // The input p is mapped to 1 / (1 - p^2) - 1: 0 gives 0, 0.5 gives about 0.333, and the
        // result grows without bound as p nears 1.
        anglePenalty = Utils.clamp(anglePenalty, 0, Math.nextAfter(1f, 0d));
        anglePenalty *= anglePenalty;
        anglePenalty = (1f / (1f - anglePenalty)) - 1f;
        mAnglePenalty = anglePenalty;
    }

	/**
	 * Recursive method for adding Components to the focus manager.
	 */
	public final void addFocusables(Component component){
		// The property excludes only this Component, and its children are still visited. put with
		// null replaces any FocusProperties already stored for the Component.
		if(component instanceof Focusable && !component.hasProperty("KeyboardFocusManager.NotFocusable"))
			mFocusables.put(component, null);
		int size = component.getNbrChildren();
		for(int i = 0;i < size;i++){
			addFocusables(component.getChild(i));
		}
	}
	
	/**
	 * Removes this Component and all of its children from the focus manager.
	 */
	public final void removeFocusables(Component component){
		// Removal does not check the NotFocusable property and leaves the current focus untouched.
		if(component instanceof Focusable)
			mFocusables.remove(component);
		int size = component.getNbrChildren();
		for(int i = 0;i < size;i++){
			removeFocusables(component.getChild(i));
		}
	}
	
	/**
	 * Returns the Component that is closest to the provided coordinates, by distance only.
	 * @param x	The x position to test against.
	 * @param y	The y position to test against.
	 * @return	The Component that is closest to (x, y), or null.
	 */
	public final Component findClosest(float x,float y){
		return findClosest(0, 0, x, y, null);
	}
    
	public final void clearFocus()
	{
		focus(null);
	}
    /**
     * Focuses on the next component in the specified direction.
     *
     * @param direction One of View.FOCUS_RIGHT, View.FOCUS_LEFT, View.FOCUS_UP or View.FOCUS_DOWN.
     * @return True if the focus change happened, false otherwise.
     */
    public final boolean focusNext(int direction)
    {
        // While focus is not allowed, moving is refused only when nothing is focused. Once
        // something holds focus, moves still work.
        if (!mFocusAllowed && mFocused == null) return false;
        Component nextComponent = getNext(direction);
        return nextComponent != null && focus(nextComponent, direction);
    }

	/**
	 * Focuses the first component if one is set, otherwise the component closest to (0, 0).
	 */
	public final boolean focusFirst(){
        if (!mFocusAllowed && mFocused ==  null) return false;
        Component component = mFirst != null ? mFirst.get() : null;
		if(component == null)
			component = findClosest(0, 0);
		return component != null && focus(component);
	}

    public final boolean focus(Component component)
    {
        if (!mFocusAllowed && mFocused ==  null && component != null) return false;

        return focus(component, 0);
    }

    /**
     * Presents a new candidate for focus. A non-focusable component delegates the focus or
     * passes it on to its first focusable descendant.
     *
     * @param component The component whose focus state may be changed.
     * @return True if the focus is successfully changed, false otherwise.
     */
    public final boolean focus(Component component, int direction)
    {
        // findFirstFocusable returns a Focusable or null, so the loop runs at most twice. A
        // FocusDelegate decides the result itself.
        while (true){
            if (!mFocusAllowed && mFocused ==  null && component != null) return false;
            if(component == null || (component instanceof Focusable))
                break;
            if(component instanceof FocusDelegate)
                return ((FocusDelegate)component).onDelegateKeyboardFocus(this, direction);
            component = findFirstFocusable(component);
        }
        Component last = getFocused();
        // Refocusing the same Component, or clearing when nothing is focused, returns false and
        // sends no events.
        if(component == last) return false;
        if(last != null){
            mLastFocused = mFocused;
        }
        if(component != null)
            mFocused = new WeakReference<Component>(component);
        else
            mFocused = null;

        // mFocused is updated before the events fire, so listeners handling "focus lost" already
        // see the new Component from getFocused.
        if(last != null)
            notifyEventListeners(1, last, direction);

        if(component != null)
            notifyEventListeners(2, component, direction);
        // Any focus change drops the selection, so activate() cannot fire for the previously
        // focused Component.
        mSelected = null;
        return true;
    }

    /**
	 * Records the given component as the most recently focused component.
	 * @param lastFocused The component to set as last focused component.
	 */
	public final void setLastFocused(Component lastFocused){
		mLastFocused = lastFocused != null ? new WeakReference<Component>(lastFocused) : null;
	}
	
	/**
     * Finds the next component going in the specified direction. If no component exist in the specified direction
     * null is returned.
     *
     * @param direction A component's direction identifier: View.FOCUS_UP,
     *                  View.FOCUS_DOWN, View.FOCUS_LEFT or View.FOCUS_RIGHT.
     * @return The next componet in the specified direction or null.
     */
    public final Component getNext(int direction)
    {
        Component component = getFocused();
        if (component != null)
        {
            FocusProperties props = mFocusables.get(component);
            Component next = null;
            // An explicit neighbour is returned even if it is unregistered or invisible. One that
            // is unset or already collected falls back to the geometric search.
            if(props != null){
            switch (direction)
            {
                case View.FOCUS_RIGHT:
                	if(props.mNextRight != null) next = props.mNextRight.get();
                    break;
                case View.FOCUS_LEFT:
                	if(props.mNextLeft != null) next = props.mNextLeft.get();
                    break;
                case View.FOCUS_UP:
                	if(props.mNextUp != null) next = props.mNextUp.get();
                    break;
                case View.FOCUS_DOWN:
                	if(props.mNextDown != null) next = props.mNextDown.get();
                    break;
            }
            if(next != null) return next;
            }
            return findClosest(direction, this.mAllowedAngle, component.getWorldX(), component.getWorldY(), component);
		}else{
			// With nothing focused, the search starts from the origin with no Component excluded.
			return findClosest(direction, this.mAllowedAngle, 0, 0, null);
		}
    }
    
    public final Component getFocused()
    {
        return mFocused != null ? mFocused.get() : null;
    }
    
	public final Component getLastFocused(){
		return mLastFocused != null ? mLastFocused.get() : null;
	}

	/**
	 * Sets the cone angle within which a Component is considered when moving focus to 160 degrees.
	 */
	public final void setAllowedAngle(){
		mAllowedAngle = 160f;
	}

	/**
	 * Call this method when you want to emulate a pressed button on an entity.
	 */
	public final void activate(){
		Component component = mSelected != null ? mSelected.get() : null;
		if(component != null){
			// The selection is cleared before notifying, so each select() allows at most one
			// activation.
			mSelected = null;
			notifyEventListeners(8, component, 0);
		}
	}
	
	/**
	 * Call this method when you want to emulate a selected button on an entity.
	 */
	public final void select(){
		Component component = getFocused();
		if(component != null){
			mSelected = new WeakReference<Component>(component);
			notifyEventListeners(4, component, 0);
		}
	}

	
	/**
	 * Convinience method for enabling Components added to the provided root Component to automatically be added to 
	 * this focus manager.
	 * This listener may be costly to handle, use judiciously.
	 * @param component The root Component to listen to.
	 */
	public final void enableAutoAddFocusables(Component component){
		ComponentListeners.HierarchyChangeListener listener;
		mAutoAddChangeListeners.put(component, listener = new ComponentListeners.HierarchyChangeListener(){
			@Override
			public final void onComponentAdded(Component component) {
				addFocusables(component);			
			}

			@Override
			public final void onComponentRemoved(Component component) {
				removeFocusables(component);			
			}
		});
		// Only later hierarchy changes are tracked. Descendants already present need
		// addFocusables.
		component.getListeners().addListener(listener);
	}

	public final void setDefaultFocusHandler(FocusHandler handler)
	{
		mDefaultFocusEventHandler = handler;
	}
}
