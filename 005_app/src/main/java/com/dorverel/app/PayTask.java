/*
 * Runs one in-app purchase for a configured pay point and keeps a count of how often each point
 * has been bought. The constructor reads the point's PAY<n> settings and its stored count. start2
 * then runs run() on a new thread, which calls PayPlatform.launchPay; on success it raises and
 * saves the count and updates the paied table. Most state is static, so every instance shares it
 * and the polling methods read it. loadPayPoints must run before a successful run() or
 * isPointPaid, because it allocates paied.
 */
package com.dorverel.app;

import uc.payment.PayPlatform;

final class PayTask extends NamedTask implements Runnable
{
	//判断是否开始购买
	private static boolean runing     = false;
	//购买是否结束
	private static boolean done       = false;
	//购买点的索引
	private static int     payIndex   = 0;
	//购买是否失败
	private static boolean bfail      = false;
	
	//标识是否成功调用了计费接口
	private static boolean callSuccess = false;
	
	//计费点的个数
	private static int   numPayPoint        = 0;
	//计费点是否已经付过金额
	private static boolean[] paied;
	//paied数组中计费点的个数
	private static int   pointCount;
	
	//当前点的RMS key
	private String       rmsKey = "";
	//当前计费点的价格
	private static String      price;
	
	//每个计费点允许购买几次
	private static String      numPermit;
	//最多允许购买多少次
	private static int   maxNumPermit;
	//已经购买了多少次
	private static int   numAlreadyBuy;
	
	//当前应该购买的计费点提示文字OPCODE
	private String desString = null;
	private String opcode = "00";
	
	private String gameId;

	/**
	 * payCode is the 1-based pay point number and goes into the static payIndex, so the most
	 * recently built task decides what getPayIndex reports. maxNumPermit is PRI divided by PERM in
	 * integer division, e.g. PRI 600 and PERM 200 allow 3 purchases. A missing or non-numeric
	 * value makes parseInt throw NumberFormatException, and PERM 0 throws ArithmeticException.
	 */
	public PayTask(int payCode) {
		super("");
		payIndex = payCode;
		runing = false;
		done = false;
		numPayPoint = Integer.parseInt(JYWrapper.config.getValue("CNF", "POINTCOUNT"));
		
		//取出RMS的key
		rmsKey = JYWrapper.config.getValue("PAY"+payIndex, "RMS");
		price  = JYWrapper.config.getValue("PAY"+payIndex, "PRI");
		numPermit  = JYWrapper.config.getValue("PAY"+payIndex, "PERM");
		
		//计费点的钱数除以点的权值等到最大购买数
		maxNumPermit = Integer.parseInt(price) / Integer.parseInt(numPermit);
		
		//从RMS中取出已购买次数
		int[] rmsPaied = Storage.loadInts(rmsKey);
		if (null != rmsPaied && rmsPaied.length > 0) {
			numAlreadyBuy = rmsPaied[0];
		}
		else
			numAlreadyBuy = 0;
	}
	
	//启动购买线程
	public final void start2()
	{
		new Thread(this).start();
	}
	
	//购买是否正在进行
	public static boolean isRunning()
	{
		return  (runing);
	}
	
	//购买是否结束
	public static boolean isDone()
	{
		return (done);
	}
	
	//启动调用计费接口
	public void run()
	{
		runing = true;
		done = false;
		
		gameId = JYWrapper.config.getValue("CNF", "GAMEID"); 
		//payIndex从1开始算
		if (0 < payIndex && payIndex <= numPayPoint)
		{
			//读取计费点配置
			desString = JYWrapper.config.getValue("PAY"+payIndex, "DESC");
			opcode    = JYWrapper.config.getValue("PAY"+payIndex, "OPCODE");
			int temptype = Integer.parseInt(JYWrapper.config.getValue("PAY"+payIndex, "PRI"));
			try {
				Thread.sleep(10);
			} 
			catch (Exception e) {
			}
			callSuccess = PayPlatform.launchPay(JYWrapper.midlet, JYWrapper.display, desString, "184",gameId,opcode,"01",temptype);
			try {
				Thread.sleep(10);
			} 
			catch (Exception e) {
			}
		}
		else {
			//payIndex出错了
			 callSuccess = false;
		}
		
		if (callSuccess) 
		{
			//支付结束
			done = true;
			numAlreadyBuy++;//增加一次购买量
			// With maxNumPermit 3 and two earlier buys, this buy makes the count 3 and marks the
			// point paid; below the limit the entry is set false.
			if (numAlreadyBuy >= maxNumPermit) 
			{
				//用户已经达到允许的最大购买次数
				paied[payIndex-1] = true;
			}

			else
				paied[payIndex-1] = false;
			//将购买次数写入RMS
			Storage.saveInts(rmsKey, new int[]{numAlreadyBuy});
			// updatePaidMoney(opcode, 0) runs unless BUYONCE is exactly "1"; a missing key also
			// triggers it.
			String str = JYWrapper.config.getValue("PAY" + payIndex, "BUYONCE");
			if (str == null || !str.equals("1")) {
				PayPlatform.updatePaidMoney(opcode,0);
			}
			bfail = false;
		}
		else bfail = true;
			
		
		//支付结束
		if (bfail)	
			done = true;
		
	}
		
	//返回index点用户是否已经付过费了
	public static boolean isPointPaid(int index)
	{
		// Valid indexes are 1..pointCount; outside that a message is printed and the array access
		// below then throws ArrayIndexOutOfBoundsException.
		if (0 >= index || index > pointCount) {
			System.out.println("直接打印，计费点配置或调用有问题！");
		}
		
		return  (paied[index-1]);
	}
	
	//计费接口是否调用成功
	public static boolean isLaunched()
	{
		return  (callSuccess);
	}
	
	//获得现在正在进行的支付点的索引
	public static int getPayIndex()
	{
		return payIndex;
	}
	
	public static void resetPayIndex()
	{
		payIndex = 0;
	}
	
	//初始化paied数组；
	public static void loadPayPoints()
	{
		pointCount = Integer.parseInt(JYWrapper.config.getValue("CNF", "POINTCOUNT"));
		paied = new boolean[pointCount];
		
		for(int i=0; i<pointCount; i++)
		{
			boolean payresult = false;
		
			if (null == JYWrapper.config.getSection("PAY"+(i+1))) {
				System.out.println("计费点" + (i+1) + "是空的，没有配置！");
				continue;
			}
			
			
			//每次都重新取一次RMS的数据
			int[] rmsPaied = Storage.loadInts(JYWrapper.config.getValue("PAY"+(i+1), "RMS"));
			if (null != rmsPaied && rmsPaied.length != 0) {
				numAlreadyBuy = rmsPaied[0];
			}
			else
				numAlreadyBuy = 0;
			
			// This overwrites the static maxNumPermit and numAlreadyBuy that run() also uses. A
			// quotient of zero, e.g. PRI 100 with PERM 300, lets any stored count pass the check
			// below, so the point reads as paid; negative quotients are clamped to zero.
			maxNumPermit = Integer.parseInt(JYWrapper.config.getValue("PAY"+(i+1), "PRI"))
						   /Integer.parseInt(JYWrapper.config.getValue("PAY"+(i+1), "PERM"));
			
			if(maxNumPermit <= 0)
				maxNumPermit = 0;			

			if(numAlreadyBuy >= maxNumPermit)
			{
				payresult = true;
			}
			
			paied[i] = payresult;
		}
	}
}
