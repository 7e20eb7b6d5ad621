/*
 * Names each remote call the app makes and carries that call's request object and Retrofit
 * callback to the code that runs it. A caller picks a constant, calls initWith to store the
 * callback and, when needed, a request body on it, then passes the returned constant along, as in
 * WebService.call(ServiceType.EVENT_LIST.initWith(callback)). Every constant gives the same four
 * method bodies over the two fields declared at the bottom.
 */
package com.melbevia.venuezone.enums;

import retrofit.Callback;

public enum ServiceType
{
	/**
	 * Each constant is a single instance for the whole app, so its request and callback are
	 * whatever the latest initWith call on that constant stored.
	 */
	REGISTER
	{
		public ServiceType initWith(Object request,Callback callback)
		{
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback()
		{
			return callback;
		}

		public Object getRequest()
		{
			return request;
		}
	},
	EVENT_LIST
	{
		public ServiceType initWith(Object request,Callback callback)
		{
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback()
		{
			return callback;
		}

		public Object getRequest()
		{
			return request;
		}
	},
	CHECK_ZONE
	{
		public ServiceType initWith(Object request,Callback callback)
		{
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback()
		{
			return callback;
		}

		public Object getRequest()
		{
			return request;
		}
	},
	CHECK_ELIGIBILITY
	{
		public ServiceType initWith(Object request,Callback callback)
		{
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback()
		{
			return callback;
		}

		public Object getRequest()
		{
			return request;
		}
	},
	GET_EVENT_DETAILS
	{
		public ServiceType initWith(Object request,Callback callback)
		{
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback()
		{
			return callback;
		}

		public Object getRequest()
		{
			return request;
		}
	},
	VPN_CONNECT {
		public ServiceType initWith(Object request, Callback callback) {
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback() {
			return callback;
		}

		public Object getRequest() {
			return request;
		}
	},
	VPN_DISCONNECT {
		public ServiceType initWith(Object request, Callback callback) {
			this.request = request;
			this.callback = callback;
			return this;
		}

		@Override
		public ServiceType initWith(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Callback getCallback() {
			return callback;
		}

		public Object getRequest() {
			return request;
		}
	};

	/**
	 * Declared once on the enum, but each constant holds its own pair; package-private so the
	 * constant bodies can read and write them.
	 */
	Object request;
	Callback callback;

	public abstract Callback getCallback();
	public abstract Object getRequest();
	public abstract ServiceType initWith(Object request,Callback callback);
	public abstract ServiceType initWith(Callback callback);
}
