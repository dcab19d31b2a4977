import com.acme.Greeter

println new Greeter().greet(args ? args[0] : 'world')
