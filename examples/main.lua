-- An example game: it uses every function of the payment plug-in and prints what its listeners get.
-- examples/LuaExample.java is the host that runs it (see the README).
local fortumo = require "plugin.fortumo"

local service = { serviceId = "example", appSecret = "example-secret", timeout = 5000 }

local function show(name, event)
    local fields = {}
    for key, value in pairs(event) do
        if type(value) ~= "table" then
            fields[#fields + 1] = key .. "=" .. tostring(value)
        end
    end
    table.sort(fields)
    print(name .. ": " .. table.concat(fields, ", "))
end

fortumo.setLoggingEnabled(true)
print("plug-in version " .. fortumo.VERSION)

fortumo.findService(service, function(event)
    show("findService", event)
end)

fortumo.findPaymentHistory(service, function(event)
    show("findPaymentHistory", event)
    for i, payment in ipairs(event.payments) do
        show("  payment " .. i, payment)
    end
end)

fortumo.findPayment({ serviceId = service.serviceId, appSecret = service.appSecret, productName = "gold" },
    function(event)
        show("findPayment", event)
    end)

fortumo.setStatusChangeListener(function(event)
    show("status change", event)
end)

local request = fortumo.newPaymentRequest()
request:setService(service.serviceId, service.appSecret)
request:setProductName("gold")
request:setDisplayString("100 gold coins")
request:setType(fortumo.PRODUCT_TYPE_NON_CONSUMABLE)
request:setConsumable(false)
request:setCreditsMultiplier(1)
request:setPriceAmount("1.50")
request:setPriceCurrency("EUR")
request:setIcon(-1)

fortumo.makePayment(request, function(event)
    show("makePayment", event)
end)
