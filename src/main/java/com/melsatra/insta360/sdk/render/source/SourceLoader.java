/*
 * Keeps a list of data sources and which one is current, and asks a LoadGate before a newly loaded
 * source becomes current. Whoever performs the load reports back through onSourceLoaded or
 * onSourceError. Both clear the loading flag and pass the result to the listener. The gate is held
 * through a weak reference, so the loader does not keep it alive.
 */
package com.melsatra.insta360.sdk.render.source;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.DataSource;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SourceLoader {

	private List<DataSource> sources = null;
	private DataSource currentSource;
	private boolean loading = false;

	private SourceListener listener;
	private WeakReference<LoadGate> controllerRef;

	public SourceLoader(LoadGate gate) {
		sources = Collections.synchronizedList(new CopyOnWriteArrayList<>());
		controllerRef = new WeakReference<>(gate);
	}

	public void release() {
		if (sources != null) {
			sources.clear();
			sources = null;
		}
		currentSource = null;
		controllerRef = null;
		listener = null;
	}

	public void setLoading(boolean flag) {
		loading = flag;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setListener(SourceListener listener) {
		this.listener = listener;
	}

	public void onSourceLoaded(DataSource dataSource) {
		loading = false;
		if (listener != null) {
			listener.loadSourceFinish(dataSource);
		}
	}

	public void onSourceError(SourceException ex) {
		loading = false;
		if (listener != null) {
			listener.loadSourceError(ex);
		}
	}

	public DataSource getCurrentSource() {
		return currentSource;
	}

	public void setCurrentSource(DataSource source) {
		currentSource = source;
	}

	/**
	 * The source is always added to the list, even when refused. If the gate is gone or canLoad
	 * returns false, the previous current source is restored and false is returned.
	 */
	public synchronized boolean loadSource(DataSource source) {
		boolean actuallyLoad;

		DataSource previousSource = currentSource;
		addSource(source);
		setCurrentSource(source);

		LoadGate gate;
		if(controllerRef != null && ((gate = controllerRef.get()) != null)) {
			actuallyLoad = gate.canLoad();
		} else {
			actuallyLoad = false;
		}

		if (!actuallyLoad) {
			setCurrentSource(previousSource);
		}

		return actuallyLoad;
	}

	public void addSource(DataSource source) {
		sources.add(source);
		// The first source added becomes current when none is set yet.
		if (currentSource == null) {
			currentSource = source;
		}
	}

	public void addSources(Collection<? extends DataSource> collection) {
		sources.addAll(collection);
		if (currentSource == null && sources.size() > 0) {
			currentSource = sources.get(0);
		}
	}
}
